<html>
<head><title>Access restricted</title></head>
<body><h1>Access restricted</h1><p>You are not allowed to see this page.</p></body>
</html>
