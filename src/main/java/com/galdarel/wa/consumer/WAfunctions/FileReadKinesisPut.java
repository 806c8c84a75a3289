/*
 * Reads every line of one fixed local file, prints each line with its index, and sends all the
 * lines to the prod Kinesis stream in a single PutRecords call, one record per line.
 */
package com.galdarel.wa.consumer.WAfunctions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

public class FileReadKinesisPut {
	public static void main(String[] args) {
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("D:\\Data\\277-msgs-contract-kinesis-edited"));
		} catch (FileNotFoundException notFound) {
			notFound.printStackTrace();
		}
		
		ArrayList<String> listOfLines = new ArrayList<String>();

		try {
			// If the file could not be opened, bufReader is still null here; readLine then throws
			// a NullPointerException, which the IOException catch does not handle, and main ends.
			String line = bufReader.readLine();
			while (line != null) {
				listOfLines.add(line);
				line = bufReader.readLine();
			}
			// Reached only when reading finishes; if an IOException occurs first, the lines read
			// so far are still sent.
			bufReader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String temp = null;

		// Only prints; indices start at 0, so a file of three lines prints "line no:: 0" through
		// "line no:: 2".
		for (int i = 0; i < listOfLines.size(); i++) {
			System.out.println("line no:: " + i);
			temp = listOfLines.get(i);
			System.out.println("message from file::" + temp);

		}
		
		kinesisput(listOfLines);
	}
	
	
	/**
	 * Builds one request from every string in list, each with a random partition key, prints the
	 * records that failed, and clears list only if the call returns.
	 */
	public static void kinesisput(ArrayList<String> list) {
	 	      
	 	    // create a low-level AmazonKinesis client
	 	    final AmazonKinesis client = AmazonKinesisClientBuilder.standard().withRegion(Regions.US_EAST_1).build();
	 	    
	 	    String streamName = "am-warranty-prod-log-compaction";

	 	    // Build a PutRecords request
	 	    final PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
	 	    putRecordsRequest.setStreamName(streamName);
	 	    // assemble the list of records to put to Kinesis Streams
	 	    final List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>();
	 	    
	 	    Random rng = new Random();
	 	    for (String strRecord : list)
	 	    {
	 	        PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
	 	        // getBytes with no argument encodes using the platform's default charset.
	 	        putRecordsRequestEntry.setData(ByteBuffer.wrap(strRecord.getBytes()));
	 	        putRecordsRequestEntry.setPartitionKey(String.format("partitionKey-%d",  rng.nextInt()));
	 	        putRecordsRequestEntryList.add(putRecordsRequestEntry);
	 	    }
	 	   
	 	    putRecordsRequest.setRecords(putRecordsRequestEntryList);
	 	    final PutRecordsResult putRecordsResult = client.putRecords(putRecordsRequest);

	 	    System.out.println("Put x records result:  " + putRecordsResult);
	 	    
	 	    // print failed messages for debugging 
	 	    if (putRecordsResult.getFailedRecordCount() > 0)
	 	    { 
	 	    	for (int i = 0; i < putRecordsResult.getRecords().size(); i++) { 
	 	    		
	 	    	// Results follow the request order, so entry i and result i are the same record.
	 	    	final PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(i);
	 	    	final PutRecordsResultEntry putRecordsRequestEntryResult = putRecordsResult.getRecords().get(i); 
	 	        if (putRecordsRequestEntryResult.getErrorCode() != null) 
	 	        { System.out.println(putRecordRequestEntry); 
	 	          System.out.println(putRecordsRequestEntryResult); 
	 	         }
	 	        }
	 	    }
	 	    
	 	    list.clear();
	    	
	    }
	
}
