/*
 * Reads contract-benefits through one Service Bus processor, enriches each JSON message and relays
 * the buffered records to Kinesis. receiveMessages starts the processor and waits on a latch,
 * which processError releases only for a disabled or missing entity or a refused authorisation.
 * Meanwhile processMessage appends to the static msgArr and triggers kinesisput each time the
 * buffer reaches 500. main makes a single pass and prints any exception; nothing restarts the
 * consumer.
 */
package com.galdarel.wa.consumer.WAfunctions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusErrorContext;
import com.azure.messaging.servicebus.ServiceBusException;
import com.azure.messaging.servicebus.ServiceBusFailureReason;
import com.azure.messaging.servicebus.ServiceBusProcessorClient;
import com.azure.messaging.servicebus.ServiceBusReceivedMessage;
import com.azure.messaging.servicebus.ServiceBusReceivedMessageContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Consumes contract-benefits with fixed connection settings. From inside the message callback, it
 * sends to the prod stream in batches of 500, and what is left once it stops.
 */
public class ContractBenefitConsumer_OLD {

	 /**
	  * The namespace, topic and subscription are fixed here; no system property is consulted.
	  */
	 final static String connectionString = "Endpoint=sb://namespace-b.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<SHARED_ACCESS_KEY>";
	 final static String topicName = "contract-benefits";
	 final static String subName = "AnalyticsTeam";
	 /**
	  * Shared by processMessage and kinesisput; processMessage sends and empties it as soon as it
	  * holds 500 records.
	  */
	 static ArrayList<String> msgArr = new ArrayList<>();
	  
	  public static void main(String[] args) {
	    try {
	      receiveMessages();

	    } catch (Exception e) {
	      // Only prints; an exception ends the program, since main has no loop.
	      e.printStackTrace();
	    }
	  } 
	  
	  static void receiveMessages() throws InterruptedException
	  {
	    // Only processError's fatal branch opens this, so receiveMessages returns only after such
	    // an error.
	    final CountDownLatch countdownLatch = new CountDownLatch(1);

	    final ServiceBusProcessorClient subClient = new ServiceBusClientBuilder()
	            .connectionString(connectionString)
	            .processor()
	            .topicName(topicName)
	            .subscriptionName(subName)
	            .processMessage(ContractBenefitConsumer_OLD::processMessage)	            
	            .processError(context -> processError(context, countdownLatch))
	            .buildProcessorClient();

	    System.out.println("Starting " + subClient.getIdentifier() + " receiving....");
	    subClient.start();

	    // The main thread waits here while messages are handled on the processor's threads.
	    countdownLatch.await();
	    System.out.println("*****Finishing receiving messages*****");
	    // Closing does not send the buffer; what is left under 500, already settled with the bus, is sent next.
	    subClient.close();
	    // Skips the put when the last full batch already emptied the buffer, for example after
	    // exactly 1000 messages.
	    if (!msgArr.isEmpty()) {
	    	kinesisput(msgArr);
	    }
	  }

	  /**
	   * Parses the body as a JSON object, adds processDate, eventType, messageid and enqueuedDate,
	   * and appends the serialised object to msgArr with no contractID suffix. There is no catch
	   * here: a missing eventType property or a body that is not a JSON object throws out of the
	   * callback before anything is buffered.
	   */
	  static void processMessage(ServiceBusReceivedMessageContext context) {
	    ServiceBusReceivedMessage message = context.getMessage();
	    
	    String eventType = message.getApplicationProperties().get("eventType").toString();
	    String messageid =  message.getMessageId();
	    
	    OffsetDateTime processDate = OffsetDateTime.now();
	    
	    OffsetDateTime enqDate = message.getEnqueuedTime();
	    
	    String lmessage = message.getBody().toString();
	    JsonObject agentMessageJsonObj = JsonParser.parseString(lmessage).getAsJsonObject();

	    agentMessageJsonObj.addProperty("processDate", processDate.toString());
	    agentMessageJsonObj.addProperty("eventType", eventType);
	    agentMessageJsonObj.addProperty("messageid", messageid);
	    agentMessageJsonObj.addProperty("enqueuedDate", enqDate.toString());
	    

	    // For example, {"id":1} is stored as
	    // {"id":1,"processDate":"…","eventType":"…","messageid":"…","enqueuedDate":"…"}.
	    msgArr.add(agentMessageJsonObj.toString());
	    
	    System.out.println(
	        String.format("Message processd=>" +" Seq %s. Contents: %s", 
	            context.getMessage().getSequenceNumber(),
	            message.getBody()));
	    
	    // The check is for equality, so each batch holds exactly 500 records; 500 is also the most
	    // records a single PutRecords request accepts.
	    if (msgArr.size()==500) // send the batch to Kinesis once it reaches 500 messages
	    {
		    System.out.println("*****Contract Benefit message batch size hits "+msgArr.size()+",sending records to Kinesis*****");
		    try {
		    	kinesisput(msgArr);
		    } finally {
		    	// A put that throws drops the batch as well, so the count starts over for the next 500.
		    	msgArr.clear();
		    }
		  }
	  }

	  /**
	   * Prints every error. Only a disabled or missing entity, or a refused authorisation, opens
	   * the latch. A lost lock is only printed, and a busy service holds this callback for five
	   * seconds before it returns.
	   */
	  static void processError(ServiceBusErrorContext context, CountDownLatch latch) {
	    System.out.println("Error when receiving messages from namespace: '"
	        + context.getFullyQualifiedNamespace() + "'. Entity: '" + context.getEntityPath() + "'");

	    if (!(context.getException() instanceof ServiceBusException)) {
	      System.out.printf("Non-ServiceBusException occurred: %s%n", context.getException());
	      return;
	    }

	     ServiceBusException exception = (ServiceBusException) context.getException();
	     ServiceBusFailureReason reason = exception.getReason();

	    if (reason == ServiceBusFailureReason.MESSAGING_ENTITY_DISABLED
	        || reason == ServiceBusFailureReason.MESSAGING_ENTITY_NOT_FOUND
	        || reason == ServiceBusFailureReason.UNAUTHORIZED) {
	      System.out.printf("An unrecoverable error occurred. Stopping processing with reason %s: %s%n",
	          reason, exception.getMessage());

	      // Releases receiveMessages, which closes the processor, sends what is left and lets main end.
	      latch.countDown();
	    } else if (reason == ServiceBusFailureReason.MESSAGE_LOCK_LOST) {
	      System.out.printf("Message lock lost for message: %s%n", context.getException());
	    } else if (reason == ServiceBusFailureReason.SERVICE_BUSY) {
	      try {
	        // Choosing an arbitrary amount of time to wait until trying again.
	        System.out.println("Unable to complete the operation because the Service Bus service was busy. Waiting for 5 seconds before trying again.");
	        Thread.sleep(5000);
	      } catch (InterruptedException e) {
	        System.err.println("Unable to sleep for period of time");
	      }
	    } else {
	      System.out.printf("Error source %s, reason %s, message: %s%n", context.getErrorSource(),
	          reason, context.getException());
	    }
	  }

	  /**
	   * Sends the whole list to the fixed prod stream in one PutRecords call, one UTF-8 record per
	   * string with a random partition key, then clears the list. A failed call throws an
	   * unchecked exception before the clear; on the batch path, processMessage's finally clears
	   * the list instead.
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
		 	        putRecordsRequestEntry.setData(ByteBuffer.wrap(strRecord.getBytes(StandardCharsets.UTF_8)));
		 	        // A fresh random key per record spreads records over shards, with no ordering
		 	        // between them.
		 	        putRecordsRequestEntry.setPartitionKey(String.format("partitionKey-%d",  rng.nextInt()));
		 	        putRecordsRequestEntryList.add(putRecordsRequestEntry);
		 	    }
		 	   
		 	    putRecordsRequest.setRecords(putRecordsRequestEntryList);
		 	    final PutRecordsResult putRecordsResult = client.putRecords(putRecordsRequest);
		 	    client.shutdown();

		 	    System.out.println("Put x records result:  " + putRecordsResult);
		 	    
		 	    // print failed messages for debugging 
		 	    if (putRecordsResult.getFailedRecordCount() > 0)
		 	    { 
		 	    	for (int i = 0; i < putRecordsResult.getRecords().size(); i++) { 
		 	    		
		 	    	// Results follow the request order, so index i names the same record in both
		 	    	// lists.
		 	    	final PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(i);
		 	    	final PutRecordsResultEntry putRecordsRequestEntryResult = putRecordsResult.getRecords().get(i); 
		 	        if (putRecordsRequestEntryResult.getErrorCode() != null) 
		 	        { System.out.println(putRecordRequestEntry); 
		 	          System.out.println(putRecordsRequestEntryResult); 
		 	         }
		 	        }
		 	    }
		 	    
		 	    // Cleared even when some records failed, so those records are not sent again.
		 	    list.clear();
		    	
		    }
	  
	 
}
