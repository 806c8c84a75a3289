// Stand-in for Azure Service Bus, for running and testing the consumers here (no Azure is reached).
// A small AMQP 1.0 broker on the npm package rhea, over TLS on port 5671 with the stand-ins' certificate.
// Namespaces, topics and subscriptions (with their lock duration) come from a settings file; see servicebus.json.
// It takes messages sent to a topic, copies them to each subscription, and delivers them peek-lock: sequence
// number, enqueued time, locked-until and lock token; completion, abandon and dead-letter; a lock that
// expires makes the message available again with its delivery count raised; a settlement or renewal on an
// expired lock is answered with message-lock-lost; an unknown entity with not-found. CBS put-token is
// accepted with no key check. Nothing is kept on disk.
// Usage: node stubs/servicebus.js <server.p12> <passphrase> <settings.json>
var fs = require('fs'), crypto = require('crypto');
var rhea = require('rhea'), types = rhea.types, amqpMessage = rhea.message, terminus = require('rhea/lib/terminus.js');

var settings = JSON.parse(fs.readFileSync(process.argv[4], 'utf8'));
var BATCH_FORMAT = 0x80013700;
var LOCK_LOST = 'The lock supplied is invalid. Either the lock expired, or the message has already been removed from the queue.';
var subscriptions = {};		// "<namespace>/<topic>/subscriptions/<subscription>", lower case -> subscription
var topics = {};			// "<namespace>/<topic>", lower case -> its subscriptions
Object.keys(settings.namespaces).forEach(function (ns) {
	Object.keys(settings.namespaces[ns]).forEach(function (topic) {
		var subs = settings.namespaces[ns][topic];
		topics[(ns + '/' + topic).toLowerCase()] = Object.keys(subs).map(function (name) {
			var sub = {lockMs: subs[name].lockDurationMs || settings.lockDurationMs || 60000, messages: [], seq: 0, receivers: []};
			return subscriptions[(ns + '/' + topic + '/subscriptions/' + name).toLowerCase()] = sub;
		});
	});
});

// rhea decodes each incoming message and drops its bytes; keep them, so a message is relayed as it was sent.
var decode = amqpMessage.decode;
amqpMessage.decode = function (buffer) {
	var msg = decode(buffer);
	Object.defineProperty(msg, 'raw', {value: Buffer.from(buffer)});
	return msg;
};

// The bare message: its sections from properties on, without the sender's header and annotations.
function bare(buffer) {
	var reader = new types.Reader(buffer);
	while (reader.remaining()) {
		var start = reader.position, section = reader.read();
		if (Number(section.descriptor.value) >= 0x73) return buffer.slice(start);
	}
	return Buffer.alloc(0);
}

function namespaceOf(link) {
	return link.connection.remote.open.hostname.toLowerCase();
}

function notFound(link, address) {
	link.local.attach.source = null;
	link.local.attach.target = null;
	link.close({condition: 'amqp:not-found', description: "The messaging entity '" + namespaceOf(link) + '/' + address + "' could not be found."});
}

function echoAttach(link, extra) {
	link.local.attach.source = link.remote.attach.source && terminus.source(link.remote.attach.source).described();
	link.local.attach.target = link.remote.attach.target && terminus.target(link.remote.attach.target).described();
	link.local.attach.snd_settle_mode = link.remote.attach.snd_settle_mode;
	link.local.attach.rcv_settle_mode = link.remote.attach.rcv_settle_mode;
	Object.assign(link.local.attach, extra);
}

// The lock token is a GUID; its delivery tag holds it in .NET byte order.
function lockTag(token) {
	var b = Buffer.from(token.replace(/-/g, ''), 'hex');
	return Buffer.concat([b.slice(0, 4).reverse(), b.slice(4, 6).reverse(), b.slice(6, 8).reverse(), b.slice(8)]);
}

function enqueue(sub, bareMessage) {
	sub.messages.push({bare: bareMessage, seq: ++sub.seq, enqueued: Date.now(), deliveryCount: 0});
	pump(sub);
}

// Locks the message for the subscription's lock duration from now; when that passes, the lock expires.
function lock(sub, msg) {
	clearTimeout(msg.timer);
	msg.lockedUntil = Date.now() + sub.lockMs;
	msg.timer = setTimeout(expire, sub.lockMs, sub, msg);
}

function expire(sub, msg) {
	msg.token = null;
	msg.deliveryCount++;
	pump(sub);
}

// One transfer per link per turn of the event loop: rhea counts link credit only when it writes a transfer.
function pump(sub) {
	if (sub.pumping) return;
	sub.pumping = true;
	setImmediate(function () {
		sub.pumping = false;
		var msg = sub.messages.find(function (m) { return !m.token; });
		var link = sub.receivers.find(function (l) { return l.sendable(); });
		if (!msg || !link) return;
		sub.receivers.push(sub.receivers.splice(sub.receivers.indexOf(link), 1)[0]);
		msg.token = crypto.randomUUID();
		lock(sub, msg);
		var writer = new types.Writer();
		writer.write(amqpMessage.header({delivery_count: msg.deliveryCount}).described());
		writer.write(types.described(types.wrap_ulong(0x72), types.wrap_symbolic_map({
			'x-opt-sequence-number': types.wrap_long(msg.seq),
			'x-opt-enqueued-time': types.wrap_timestamp(msg.enqueued),
			'x-opt-locked-until': types.wrap_timestamp(msg.lockedUntil)})));
		var delivery = link.send(Buffer.concat([writer.toBuffer(), msg.bare]), lockTag(msg.token), 0);
		delivery.lock = {sub: sub, msg: msg, token: msg.token};
		pump(sub);
	});
}

function held(lock) {
	return lock.msg.token === lock.token && Date.now() <= lock.msg.lockedUntil;
}

function settle(context, outcome) {
	var delivery = context.delivery, claim = delivery.lock;
	if (delivery.settled || !claim) return;
	if (!held(claim)) {
		return delivery.update(true, amqpMessage.rejected({error: {condition: 'com.microsoft:message-lock-lost',
			description: LOCK_LOST}}).described());
	}
	clearTimeout(claim.msg.timer);
	if (outcome === 'released') {
		expire(claim.sub, claim.msg);
	} else {
		claim.sub.messages.splice(claim.sub.messages.indexOf(claim.msg), 1);
	}
	delivery.update(true, delivery.remote_state.described());
}

function reply(connection, request, applicationProperties, body) {
	connection.each_link(function (link) {
		if (link.is_sender() && link.remote.attach.target && link.remote.attach.target.address === request.reply_to) {
			link.send({correlation_id: request.message_id, application_properties: applicationProperties, body: body});
		}
	});
}

function cbs(context) {
	reply(context.connection, context.message, {'status-code': types.wrap_int(202), 'status-description': 'Accepted'});
}

function management(context, sub) {
	var request = context.message, op = request.application_properties && request.application_properties.operation;
	if (op !== 'com.microsoft:renew-lock' || !sub) {
		return reply(context.connection, request, {statusCode: types.wrap_int(400), statusDescription: 'Not served by the stand-in: ' + op});
	}
	var expirations = [];
	var lost = (request.body['lock-tokens'] || []).some(function (uuid) {
		var token = Buffer.from(uuid).toString('hex').replace(/(.{8})(.{4})(.{4})(.{4})/, '$1-$2-$3-$4-');
		var msg = sub.messages.find(function (m) { return m.token === token; });
		if (!msg || !held({msg: msg, token: token})) return true;
		lock(sub, msg);
		expirations.push(msg.lockedUntil);
	});
	if (lost) {
		return reply(context.connection, request, {statusCode: types.wrap_int(410), errorCondition: 'com.microsoft:message-lock-lost',
			statusDescription: LOCK_LOST});
	}
	reply(context.connection, request, {statusCode: types.wrap_int(200), statusDescription: 'OK'},
		types.wrap_map({expirations: types.wrap_array(expirations, 0x83)}));
}

var container = rhea.create_container({id: 'servicebus-standin'});

// The lower-case key of the entity that an address names in the link's namespace; a management node names its entity.
function entityKey(link, address) {
	return (namespaceOf(link) + '/' + address.replace(/\/\$management$/, '')).toLowerCase();
}

// A peer's receiver: from $cbs or a management node (replies), or from a subscription.
container.on('sender_open', function (context) {
	var link = context.sender, address = link.remote.attach.source && link.remote.attach.source.address || '';
	var sub = subscriptions[entityKey(link, address)];
	if (address !== '$cbs' && !sub) return notFound(link, address);
	echoAttach(link);
	if (sub && !address.endsWith('/$management')) {
		sub.receivers.push(link);
		link.subscription = sub;
	}
});
container.on('sendable', function (context) {
	if (context.sender.subscription) pump(context.sender.subscription);
});
['accepted', 'rejected', 'released'].forEach(function (outcome) {
	container.on(outcome, function (context) { settle(context, outcome); });
});
function dropReceivers(gone) {
	Object.keys(subscriptions).forEach(function (key) {
		subscriptions[key].receivers = subscriptions[key].receivers.filter(function (link) { return !gone(link); });
	});
}
container.on('sender_close', function (context) { dropReceivers(function (link) { return link === context.sender; }); });
container.on('disconnected', function (context) { dropReceivers(function (link) { return link.connection === context.connection; }); });

// A peer's sender: to $cbs, to a management node, or to a topic.
container.on('receiver_open', function (context) {
	var link = context.receiver, address = link.remote.attach.target && link.remote.attach.target.address || '';
	if (address === '$cbs' || subscriptions[entityKey(link, address)]) return echoAttach(link);
	if (!topics[entityKey(link, address)]) return notFound(link, address);
	echoAttach(link, {max_message_size: 262144});
});
container.on('message', function (context) {
	var link = context.receiver, address = link.remote.attach.target.address;
	if (address === '$cbs') return cbs(context);
	if (address.endsWith('/$management')) return management(context, subscriptions[entityKey(link, address)]);
	var messages = context.format === BATCH_FORMAT ? [].concat(decode(context.message).body.content) : [context.message.raw];
	topics[entityKey(link, address)].forEach(function (sub) {
		messages.forEach(function (m) { enqueue(sub, bare(m)); });
	});
});
container.on('error', function (e) { console.log('error: ' + e); });

container.listen({port: 5671, transport: 'tls', pfx: fs.readFileSync(process.argv[2]), passphrase: process.argv[3]}).on('listening', function () {
	console.log('Service Bus stand-in listening on 5671; entities: ' + Object.keys(subscriptions).join(', '));
});
