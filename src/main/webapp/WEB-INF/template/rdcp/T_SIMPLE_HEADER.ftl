<html>
<head><meta charset="UTF-8"><title>${(cxt.page.code)!''}</title></head>
<body>
