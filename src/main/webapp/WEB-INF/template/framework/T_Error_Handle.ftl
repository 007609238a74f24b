<html><head><meta charset="UTF-8"><title>Error</title></head>
<body><h3 id="message">${(message!"")?html}</h3><pre id="detail">${(detail!"")?html}</pre></body></html>
