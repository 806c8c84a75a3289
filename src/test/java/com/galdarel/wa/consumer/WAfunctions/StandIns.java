package com.galdarel.wa.consumer.WAfunctions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.Record;
import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.azure.messaging.servicebus.ServiceBusMessageBatch;
import com.azure.messaging.servicebus.ServiceBusSenderClient;

/**
 * Test helper: starts the stand-ins (stubs/start), runs a main class as its users start it, sends
 * messages through ServiceBusSenderClient, and reads back the Kinesis records and SNS publishes.
 */
class StandIns {

	static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:wa-consumer-alerts";
	static final Path ROOT = Path.of("").toAbsolutePath();
	/** Built once the stand-ins' certificate exists: the client takes the JVM's trust store when it is built. */
	static AmazonKinesis kinesis;

	/** Restarts the stand-ins; settings is the Service Bus settings JSON, or null for stubs/servicebus.json. */
	static void start(String settings) throws Exception {
		ProcessBuilder start = new ProcessBuilder("bash", "stubs/start").inheritIO();
		if (settings != null) {
			Path file = Files.writeString(Files.createTempFile(ROOT.resolve("target"), "servicebus", ".json"), settings);
			start.environment().put("SB_SETTINGS", file.toString());
		}
		if (start.start().waitFor() != 0) throw new IllegalStateException("stubs/start failed");
		if (kinesis == null) kinesis = AmazonKinesisClientBuilder.standard().withRegion(Regions.US_EAST_1).build();
	}

	/** Starts java @stubs/jvm.options props... mainClass in dir, its output going to out. */
	static Process run(Path dir, Path out, String mainClass, String... props) throws Exception {
		List<String> command = new ArrayList<>(List.of("java", "@" + ROOT.resolve("stubs/jvm.options"),
				"-Djdk.net.hosts.file=" + ROOT.resolve("stubs/hosts"),
				"-Djavax.net.ssl.trustStore=" + ROOT.resolve("stubs/run/trust.p12")));
		command.addAll(List.of(props));
		command.addAll(List.of("-cp", ROOT.resolve("target/classes") + File.pathSeparator + ROOT.resolve("target/lib/*"),
				"com.galdarel.wa.consumer.WAfunctions." + mainClass));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	static Process run(Path out, String mainClass, String... props) throws Exception {
		return run(ROOT, out, mainClass, props);
	}

	/** Waits up to 60 s for the file to hold text; returns its content. */
	static String awaitText(Path file, String text) throws Exception {
		for (int i = 0; i < 600; i++) {
			String content = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
			if (content.contains(text)) return content;
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' in " + file + ":\n" + Files.readString(file));
	}

	/** The SNS stand-in's publishes since it started, one JSON object a line. */
	static String awaitPublish(String text) throws Exception {
		return awaitText(ROOT.resolve("stubs/run/sns.log"), text);
	}

	static void send(String namespace, String topic, List<ServiceBusMessage> messages) {
		ServiceBusSenderClient sender = new ServiceBusClientBuilder()
				.connectionString("Endpoint=sb://" + namespace + "/;SharedAccessKeyName=test;SharedAccessKey=test")
				.sender().topicName(topic).buildClient();
		ServiceBusMessageBatch batch = sender.createMessageBatch();
		for (ServiceBusMessage message : messages) {
			if (!batch.tryAddMessage(message)) {
				sender.sendMessages(batch);
				batch = sender.createMessageBatch();
				batch.tryAddMessage(message);
			}
		}
		sender.sendMessages(batch);
		sender.close();
	}

	static ServiceBusMessage message(String body, String eventType, String messageId) {
		ServiceBusMessage message = new ServiceBusMessage(body).setMessageId(messageId);
		if (eventType != null) message.getApplicationProperties().put("eventType", eventType);
		return message;
	}

	/** An iterator at the end of the stream's single shard: what is read through it comes later. */
	static String mark(String stream) {
		return kinesis.getShardIterator(stream, "shardId-000000000000", "LATEST").getShardIterator();
	}

	/** Reads from the iterator until count records have come, or fails after 60 s. */
	static List<Record> read(String iterator, int count) throws Exception {
		List<Record> records = new ArrayList<>();
		for (int i = 0; i < 600 && records.size() < count; i++) {
			GetRecordsResult result = kinesis.getRecords(new GetRecordsRequest().withShardIterator(iterator));
			records.addAll(result.getRecords());
			iterator = result.getNextShardIterator();
			if (records.size() < count) Thread.sleep(100);
		}
		if (records.size() < count) throw new AssertionError("only " + records.size() + " of " + count + " records");
		return records;
	}

	static String data(Record record) {
		return StandardCharsets.UTF_8.decode(record.getData()).toString();
	}
}
