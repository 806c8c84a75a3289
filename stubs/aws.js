// Stand-in for AWS Kinesis and AWS SNS, for running and testing the consumers here (no AWS is reached).
// One HTTPS server on port 443 with the stand-ins' certificate, chosen by the Host header:
// - kinesis.*: the npm package kinesalite does the work (streams made at once, those the code names made at start);
// - sns.*: Publish only (AWS query protocol), to the topics given at start; every publish is appended to
//   stubs/run/sns.log as one JSON line {topic, subject, message}.
// Usage: node stubs/aws.js <server.p12> <passphrase> <topic ARN>...
var fs = require('fs'), https = require('https'), http = require('http'), path = require('path'), crypto = require('crypto');
var kinesalite = require('kinesalite');

var STREAMS = ['am-warranty-dev-log-compaction', 'am-warranty-stage-log-compaction',
	'am-warranty-prod-log-compaction', 'wa-streamanalytics-redemptions-dev'];
var topics = process.argv.slice(4);
var snsLog = path.join(__dirname, 'run', 'sns.log');

var kinesis = kinesalite({createStreamMs: 0});
var kinesisHandler = kinesis.listeners('request')[0];

function snsError(res, status, code, message) {
	res.writeHead(status, {'Content-Type': 'text/xml'});
	res.end('<?xml version="1.0"?><ErrorResponse xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><Error><Type>Sender</Type><Code>'
		+ code + '</Code><Message>' + message + '</Message></Error><RequestId>' + crypto.randomUUID() + '</RequestId></ErrorResponse>');
}

function sns(req, res) {
	var body = '';
	req.on('data', function (d) { body += d; });
	req.on('end', function () {
		var form = new URLSearchParams(body);
		if (form.get('Action') !== 'Publish') return snsError(res, 400, 'InvalidAction', 'Only Publish is served here');
		var topic = form.get('TopicArn');
		if (!topic) return snsError(res, 400, 'InvalidParameter', 'Invalid parameter: TopicArn or TargetArn Reason: no value for required parameter');
		if (topics.indexOf(topic) < 0) return snsError(res, 404, 'NotFound', 'Topic does not exist');
		fs.appendFileSync(snsLog, JSON.stringify({topic: topic, subject: form.get('Subject'), message: form.get('Message')}) + '\n');
		var id = crypto.randomUUID();
		console.log('SNS publish to ' + topic + ': ' + form.get('Subject'));
		res.writeHead(200, {'Content-Type': 'text/xml'});
		res.end('<?xml version="1.0"?><PublishResponse xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><PublishResult><MessageId>'
			+ id + '</MessageId></PublishResult><ResponseMetadata><RequestId>' + crypto.randomUUID() + '</RequestId></ResponseMetadata></PublishResponse>');
	});
}

function createStreams(done) {
	var left = STREAMS.length;
	STREAMS.forEach(function (name) {
		var req = http.request({host: '127.0.0.1', port: kinesis.address().port, method: 'POST', headers: {
			'Content-Type': 'application/x-amz-json-1.1', 'X-Amz-Target': 'Kinesis_20131202.CreateStream',
			'X-Amz-Date': '20260101T000000Z',
			'Authorization': 'AWS4-HMAC-SHA256 Credential=stub/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host, Signature=0'}},
		function (res) { res.resume(); res.on('end', function () { if (--left === 0) done(); }); });
		req.end(JSON.stringify({StreamName: name, ShardCount: 1}));
	});
}

kinesis.listen(0, '127.0.0.1', function () {
	createStreams(function () {
		https.createServer({pfx: fs.readFileSync(process.argv[2]), passphrase: process.argv[3]}, function (req, res) {
			if ((req.headers.host || '').startsWith('sns.')) sns(req, res); else kinesisHandler(req, res);
		}).listen(443, function () { console.log('Kinesis and SNS stand-in listening on 443; streams ' + STREAMS.join(', ') + '; topics ' + topics.join(', ')); });
	});
});
