<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><meta charset="UTF-8"><title>登录</title></head>
<body>
<h3>登录</h3>
<form id="loginForm" onsubmit="return login()">
  <p>账号 <input name="loginName"></p>
  <p>密码 <input name="password" type="password"></p>
  <p>验证码 <input name="validateCode" size="6">
    <img id="captcha" src="<%=request.getContextPath()%>/_userLog.action?method=getValidateImage" onclick="this.src=this.src.replace(/&t=.*|$/, '&t=' + new Date().getTime())" alt="验证码"></p>
  <p><button type="submit">登录</button> <span id="message"></span></p>
</form>
<script>
function login() {
  var form = document.getElementById('loginForm');
  fetch('<%=request.getContextPath()%>/_userLog.action?method=loginInfo', {method: 'POST', body: new URLSearchParams(new FormData(form))})
    .then(function (r) { return r.json(); })
    .then(function (r) {
      if (r.header.code == 0) {
        location.href = r.body.url ? r.body.url : '<%=request.getContextPath()%>/';
      } else {
        document.getElementById('message').textContent = r.body.content;
        document.getElementById('captcha').onclick();
      }
    });
  return false;
}
</script>
</body></html>
