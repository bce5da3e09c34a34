<html>
<head><title>Bad request</title></head>
<body><h1>Bad request</h1><p>The request was not understood. Check the address and try again.</p></body>
</html>
