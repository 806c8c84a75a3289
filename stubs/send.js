// Puts one message on a topic of the Service Bus stand-in, as a producer's client sends it: the body as a
// data section, the eventType application property and the message id.
// Usage: node stubs/send.js <namespace> <topic> <body> [eventType] [messageId]
var rhea = require('rhea');
var args = process.argv.slice(2), namespace = args[0], topic = args[1];
var connection = rhea.connect({host: '127.0.0.1', port: 5671, transport: 'tls', servername: namespace, hostname: namespace,
	ca: require('fs').readFileSync(__dirname + '/run/server.pem'), reconnect: false});
var message = {body: rhea.message.data_section(Buffer.from(args[2])), message_id: args[4] || require('crypto').randomUUID()};
if (args[3]) message.application_properties = {eventType: args[3]};
connection.open_receiver({source: '$cbs'});
connection.open_sender('$cbs').once('sendable', function (context) {
	context.sender.send({application_properties: {operation: 'put-token', type: 'servicebus.windows.net:sastoken', name: 'amqp://' + namespace + '/' + topic},
		body: 'SharedAccessSignature sr=stand-in', reply_to: '$cbs', message_id: 1});
	connection.open_sender(topic).once('sendable', function (ctx) { ctx.sender.send(message); });
});
connection.on('accepted', function (context) {
	if (context.sender.target.address !== topic) return;
	console.log('sent ' + message.message_id + ' to ' + namespace + '/' + topic);
	connection.close();
});
connection.on('sender_error', function (context) { console.error(context.sender.error.description); process.exitCode = 1; connection.close(); });
