// url is "endpoint|k=v&k=v...": posts the pairs as a form to the endpoint.
function chaxun(url) {
	var i = url.indexOf('|');
	var form = document.createElement('form');
	form.method = 'post';
	form.action = url.substring(0, i);
	var pairs = url.substring(i + 1).split('&');
	for (var j = 0; j < pairs.length; j++) {
		var k = pairs[j].indexOf('=');
		var input = document.createElement('input');
		input.type = 'hidden';
		input.name = pairs[j].substring(0, k);
		input.value = pairs[j].substring(k + 1);
		form.appendChild(input);
	}
	document.body.appendChild(form);
	form.submit();
}
