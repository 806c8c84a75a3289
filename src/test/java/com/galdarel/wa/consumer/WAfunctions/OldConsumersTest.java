package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.kinesis.model.Record;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** ContractConsumer_OLD and ContractBenefitConsumer_OLD: every 500 messages go to the prod stream in one call. */
class OldConsumersTest {

	@BeforeAll
	static void standIns() throws Exception {
		StandIns.start(null);
	}

	@ParameterizedTest
	@CsvSource({"ContractConsumer_OLD, namespace-e.example, warranty-contracts",
			"ContractBenefitConsumer_OLD, namespace-b.example, contract-benefits"})
	void fiveHundredMessagesGiveFiveHundredRecords(String mainClass, String namespace, String topic, @TempDir Path dir) throws Exception {
		String iterator = StandIns.mark("am-warranty-prod-log-compaction");
		Process program = StandIns.run(dir.resolve("out.txt"), mainClass);
		try {
			StandIns.awaitText(dir.resolve("out.txt"), "Starting ");
			List<ServiceBusMessage> messages = new ArrayList<>();
			for (int i = 0; i < 500; i++) messages.add(StandIns.message("{\"contractID\":\"C-" + i + "\"}", "created", "m-" + i));
			StandIns.send(namespace, topic, messages);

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
}
