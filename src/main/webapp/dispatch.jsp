<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${PAGE_TITLE}</title></head>
<body>
<h1>${DISPATCH_TITLE}</h1>
<h2>${FORM_TITLE}</h2>
${DISPATCH_CONTENT}
<% if (request.getAttribute("SC") != null) { %>
<% if ("true".equals(request.getAttribute("SHOW_NOTIFICATION"))) { %>
<p>Der Signaturwert dieses Bescheids wurde nach dem Signieren ausgetauscht.</p>
<% } %>
<table>
  <tr><th>Signator</th><td>${SIGNER_NAME}, ${SIGNER_ORGANIZATIONAL_UNIT}, ${SIGNER_ORGANIZATION}, ${SIGNER_COUNTRY}</td></tr>
  <tr><th>Aussteller</th><td>${ISSUER_NAME}, ${ISSUER_ORGANIZATIONAL_UNIT}, ${ISSUER_ORGANIZATION}, ${ISSUER_COUNTRY}</td></tr>
  <tr><th>Seriennummer</th><td>${CERT_SERIAL_NUMBER}</td></tr>
  <tr><th>Zertifikat</th><td>${CERT_QUALITY}</td></tr>
  <tr><th>Signaturpr&uuml;fung: ${SC}</th><td>${CHECK_SIGNATURE}</td></tr>
  <tr><th>Zertifikatspr&uuml;fung: ${CC}</th><td>${CHECK_CERTIFICATE}</td></tr>
</table>
<p><a href="${SIGNED_DATA}">Gepr&uuml;fte Daten anzeigen</a></p>
<% } %>
<p><a href="index.html">Zur&uuml;ck</a></p>
</body>
</html>
