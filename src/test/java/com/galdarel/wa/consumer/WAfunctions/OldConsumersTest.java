package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.kinesis.model.Record;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** ContractConsumer_OLD and ContractBenefitConsumer_OLD: every 500 messages go to the prod stream in one call. */
class OldConsumersTest {

	static final String STREAM = "am-warranty-prod-log-compaction";

	/**
	 * Contract IDs prefix+i, message IDs m-i, and eventType created, so the first record can be
	 * checked field by field.
	 */
	static List<ServiceBusMessage> messages(String prefix, int count) {
		List<ServiceBusMessage> messages = new ArrayList<>();
		for (int i = 0; i < count; i++) messages.add(StandIns.message("{\"contractID\":\"" + prefix + i + "\"}", "created", "m-" + i));
		return messages;
	}

	@ParameterizedTest
	@CsvSource({"ContractConsumer_OLD, namespace-e.example, warranty-contracts",
			"ContractBenefitConsumer_OLD, namespace-b.example, contract-benefits"})
	void fiveHundredMessagesGiveFiveHundredRecords(String mainClass, String namespace, String topic, @TempDir Path dir) throws Exception {
		StandIns.start(null);
		String iterator = StandIns.mark(STREAM);
		Process program = StandIns.run(dir.resolve("out.txt"), mainClass);
		try {
			// "Starting " is a prefix both old consumers print on start, which lets one wait serve
			// both rows.
			StandIns.awaitText(dir.resolve("out.txt"), "Starting ");
			// Exactly 500 messages, the batch size the class comment gives, so one put should
			// carry them all.
			StandIns.send(namespace, topic, messages("C-", 500));

			List<Record> records = StandIns.read(iterator, 500);
			assertEquals(500, records.size());
			JsonObject first = JsonParser.parseString(StandIns.data(records.get(0))).getAsJsonObject();
			assertEquals("C-0", first.get("contractID").getAsString());
			assertEquals("created", first.get("eventType").getAsString());
			assertEquals("m-0", first.get("messageid").getAsString());
			assertTrue(first.has("processDate") && first.has("enqueuedDate"));
		} finally {
			program.destroyForcibly();
		}
	}

	@ParameterizedTest
	@CsvSource({"ContractConsumer_OLD, namespace-e.example, warranty-contracts",
			"ContractBenefitConsumer_OLD, namespace-b.example, contract-benefits"})
	void aFailedPutStillLetsTheNextBatchGo(String mainClass, String namespace, String topic, @TempDir Path dir) throws Exception {
		StandIns.start(null);
		StandIns.kinesis.deleteStream(STREAM);
		Path out = dir.resolve("out.txt");
		Process program = StandIns.run(out, mainClass);
		try {
			StandIns.awaitText(out, "Starting ");
			StandIns.send(namespace, topic, messages("F-", 500));
			StandIns.awaitText(out, "ResourceNotFoundException");
			// createStream returns before the stream is usable, so the loop polls until ACTIVE. A
			// put or mark made earlier would fail.
			StandIns.kinesis.createStream(STREAM, 1);
			while (!"ACTIVE".equals(StandIns.kinesis.describeStream(STREAM).getStreamDescription().getStreamStatus())) Thread.sleep(100);
			// Marked only after the stream is back, so only the N- batch is counted.
			String iterator = StandIns.mark(STREAM);
			StandIns.send(namespace, topic, messages("N-", 500));
			assertEquals(500, StandIns.read(iterator, 500).size());
		} finally {
			program.destroyForcibly();
		}
	}

	@ParameterizedTest
	@CsvSource({"ContractConsumer_OLD, namespace-e.example, warranty-contracts",
			"ContractBenefitConsumer_OLD, namespace-b.example, contract-benefits"})
	void anUnrecoverableErrorSendsWhatIsBuffered(String mainClass, String namespace, String topic, @TempDir Path dir) throws Exception {
		StandIns.start(null);
		Path out = dir.resolve("out.txt");
		Process program = StandIns.run(out, mainClass);
		try {
			StandIns.awaitText(out, "Starting ");
			// Three messages are far below 500, so they sit in the buffer until the error path
			// sends them.
			StandIns.send(namespace, topic, messages("R-", 3));
			StandIns.awaitText(out, "Seq 3.");
			// Back without the subscription, so the processor's reconnect ends in not-found. The streams start empty.
			StandIns.start("{\"namespaces\": {}}");
			// TRIM_HORIZON, not mark, because the buffered records may already be in by now.
			// Reading from the shard's start still finds them, since the restarted stream began
			// empty.
			String iterator = StandIns.kinesis.getShardIterator(STREAM, "shardId-000000000000", "TRIM_HORIZON").getShardIterator();
			assertEquals(3, StandIns.read(iterator, 3).size());
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		} finally {
			program.destroyForcibly();
		}
	}
}
