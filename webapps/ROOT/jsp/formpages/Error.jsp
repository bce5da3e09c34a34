<html>
<head><title>Error</title></head>
<body><h1>Error</h1><p>The page you asked for is not available.</p></body>
</html>
