/*
 * Exercises the two jobs that write to Kinesis without a Service Bus consumer in between. One job
 * runs as a child JVM in a temporary working directory, and the other runs in the test's JVM
 * through a static call. Both tests mark the target stream first and then compare each record read
 * back with the input, in order.
 */
package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.kinesis.model.Record;

/** The jobs that put straight to Kinesis: FileReadKinesisPut and Test.kinesisput. */
class KinesisPutTest {

	/**
	 * Started once for the class, because neither test changes the Service Bus settings.
	 */
	@BeforeAll
	static void standIns() throws Exception {
		StandIns.start(null);
	}

	@Test
	void fileReadKinesisPutPutsEachLineOfTheFile(@TempDir Path dir) throws Exception {
		// The empty line is compared like the others, so it must arrive as a record of its own, in
		// order.
		List<String> lines = List.of("{\"contractID\":\"C-1\"}", "", "second line");
		// Where backslash is not a path separator, this is one file named by the whole string
		// inside dir. The program, run with dir as its working directory, opens it there.
		Files.write(dir.resolve("D:\\Data\\277-msgs-contract-kinesis-edited"), lines);
		String iterator = StandIns.mark("am-warranty-prod-log-compaction");

		Process program = StandIns.run(dir, dir.resolve("out.txt"), "FileReadKinesisPut");
		// waitFor has no timeout here, so a program that never ends hangs this test.
		assertEquals(0, program.waitFor());

		List<String> data = new ArrayList<>();
		for (Record record : StandIns.read(iterator, lines.size())) data.add(StandIns.data(record));
		assertEquals(lines, data);
	}

	@Test
	void redemptionPutSendsBatchesKeyedByTheMarker() throws Exception {
		ArrayList<String> records = new ArrayList<>();
		// 501 is one more than the 500-record PutRecords limit, so the records cannot go in one
		// request. The partition key is the token after the marker, e.g. KEY7 for i = 7.
		for (int i = 0; i < 501; i++) records.add("redemption InputQueueMsg_" + i + " KEY" + i + ", amount " + i);
		String iterator = StandIns.mark("wa-streamanalytics-redemptions-dev");

		// Fully qualified because the JUnit Test annotation is imported. This call runs in the
		// test's JVM, not a child process.
		com.galdarel.wa.consumer.WAfunctions.Test.kinesisput(records);

		List<Record> put = StandIns.read(iterator, 501);
		assertEquals(501, put.size());
		for (int i = 0; i < 501; i++) {
			assertEquals(records.get(i), StandIns.data(put.get(i)));
			assertEquals("KEY" + i, put.get(i).getPartitionKey());
		}
	}
}
