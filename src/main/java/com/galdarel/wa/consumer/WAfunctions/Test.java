/*
 * Reads messages from one Service Bus topic subscription and prints them, and separately sends
 * string records in batches to a Kinesis stream. receiveMessages builds a peek-lock processor
 * client and starts it. processMessage prints each message it receives. processError prints
 * details of each error and counts down a latch shared with receiveMessages, so that
 * receiveMessages stops waiting and closes the client. kinesisput sends records in groups of at
 * most 500 to one fixed stream in us-east-1. It takes each record's partition key from the text
 * after an "InputQueueMsg_" marker and prints the result of each record.
 */
package com.galdarel.wa.consumer.WAfunctions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import com.azure.messaging.servicebus.models.ServiceBusReceiveMode;

// Receives messages from an Azure Service Bus subscription using the
// asynchronous ServiceBusProcessorClient by registering an event handler callback that will be called
// when new messages are received.
public class Test {

    // Service Bus connection string including the SAS key.
    static final String connectionString = "Endpoint=sb://sample-bus.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<shared-access-key>;EntityPath=benefit-redemption";
    /**
     * These are the topic and subscription given to the processor builder; the topic name matches
     * the EntityPath in the connection string.
     */
    static final String topicName = "benefit-redemption";
    static final String subName = "AnalyticsTeam";  

    /**
     * Any exception from receiveMessages is printed and main then returns. This includes an
     * InterruptedException from the latch wait.
     */
    public static void main(String[] args) {
    	try {
    		receiveMessages();
    	}catch (Exception ex) {
    	  ex.printStackTrace();
    	  
    	}
    }
    
    static void receiveMessages() throws InterruptedException {
        // Released by processError when an unrecoverable error occurs.
        final CountDownLatch countdownLatch = new CountDownLatch(1);

        // Peek-lock mode locks each message instead of deleting it when it is received.
        // processMessage itself never completes or abandons a message.
        ServiceBusProcessorClient processorClient = new ServiceBusClientBuilder()
            .connectionString(connectionString)
            .processor()
            .topicName(topicName)
            .subscriptionName(subName)
            .receiveMode(ServiceBusReceiveMode.PEEK_LOCK)
            .processMessage(Test::processMessage)
            .processError(context -> processError(context, countdownLatch))
            .buildProcessorClient();
        // start returns at once and messages arrive on other threads. Without the await below, the
        // method would go straight on to close the client.
        processorClient.start();
        System.out.println("Started the processor");
        // This blocks until processError counts down. Only the entity-disabled, entity-not-found
        // and unauthorized reasons do that, so any other error leaves the processor running.
        countdownLatch.await();
        System.out.println("Stopping and closing the processor");
        processorClient.close();
    }

    /**
     * Prints the message id, sequence number and body text, and does nothing else with the
     * message.
     */
    static void processMessage(ServiceBusReceivedMessageContext context) {
    	ServiceBusReceivedMessage message = context.getMessage();
        System.out.printf("Processing message. Session: %s, Sequence #: %s. Contents: %s%n",
            message.getMessageId(), message.getSequenceNumber(), message.getBody());
    }

    /**
     * Runs once for each error the processor reports. The failure reason decides whether
     * processing stops, the error is only logged, or this callback pauses for a second.
     */
    static void processError(ServiceBusErrorContext context, CountDownLatch countdownLatch) {
        System.out.printf("Error when receiving messages from namespace: '%s'. Entity: '%s'%n",
            context.getFullyQualifiedNamespace(), context.getEntityPath());
        System.out.print(context.getException().getMessage());
        System.out.print(context.getException().getCause());
        System.out.print("Exception: " +context.getException().getMessage());
        // An error that is not a ServiceBusException has no failure reason. It is logged, the
        // latch is left alone and processing goes on.
        if (!(context.getException() instanceof ServiceBusException)) {
            System.out.printf("Non-ServiceBusException occurred: %s%n", context.getException());
            return;
        }

        ServiceBusException exception = (ServiceBusException) context.getException();
        ServiceBusFailureReason reason = exception.getReason();

        // These three reasons stop processing because the entity or its access is not usable.
        if (reason == ServiceBusFailureReason.MESSAGING_ENTITY_DISABLED
            || reason == ServiceBusFailureReason.MESSAGING_ENTITY_NOT_FOUND
            || reason == ServiceBusFailureReason.UNAUTHORIZED) {
            System.out.printf("An unrecoverable error occurred. Stopping processing with reason %s: %s%n",
                reason, exception.getMessage());

            countdownLatch.countDown();
        } else if (reason == ServiceBusFailureReason.MESSAGE_LOCK_LOST) {
            // A lost lock is only logged.
            System.out.printf("Message lock lost for message: %s%n", context.getException());
        } else if (reason == ServiceBusFailureReason.SERVICE_BUSY) {
            // On SERVICE_BUSY this callback sleeps for one second before it returns. If the sleep
            // is interrupted, the interruption is only logged.
            try {
                // Choosing an arbitrary amount of time to wait until trying again.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                System.err.println("Unable to sleep for period of time");
            }
        } else {
            // Every other reason is logged with its error source and processing continues.
            System.out.printf("Error source %s, reason %s, message: %s%n", context.getErrorSource(),
                reason, context.getException());
        }
    }
    /**
     * Builds a new client on each call, then buffers entries and sends a request each time 500 are
     * held, followed by any remainder after the loop. For example, 1,203 records give two sends of
     * 500 and a final send of 203.
     */
    public static void kinesisput(ArrayList<String> WAJobs) {

	 	 AmazonKinesisClientBuilder clientBuilder = AmazonKinesisClientBuilder.standard();
		   clientBuilder.setRegion(Regions.US_EAST_1.getName());
		   AmazonKinesis client = clientBuilder.build();

	          // The same request object is reused for every batch, and setRecords sets its entries
	          // before each send.
	          PutRecordsRequest putRecordsRequest  = new PutRecordsRequest();
	            putRecordsRequest.setStreamName("wa-streamanalytics-redemptions-dev");
	            int count=0;
	            List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>();
          
            for (String wa_record : WAJobs) {
          
            	// each record carries an "InputQueueMsg_<id> " marker; the token after it is the partition key
              PutRecordsRequestEntry putRecordsRequestEntry  = new PutRecordsRequestEntry();  
              // For "a InputQueueMsg_42 ABC, b", the text after the marker splits into ["42",
              // "ABC,", "b"]. s[1] is "ABC," and removing the comma gives the key "ABC". A record
              // without the marker, or with fewer than two tokens after it, throws
              // ArrayIndexOutOfBoundsException.
              String[] s = wa_record.split("InputQueueMsg_")[1].split(" ");
              // The payload is the whole record encoded as UTF-8, marker included.
              putRecordsRequestEntry.setData(ByteBuffer.wrap(wa_record.getBytes(StandardCharsets.UTF_8)));
                  putRecordsRequestEntry.setPartitionKey(s[1].replace(",","")); 
              putRecordsRequestEntryList.add(putRecordsRequestEntry); 
              count++;

              // send a full batch of 500 records
              if (count ==500) {
            	  putRecordsRequest.setRecords(putRecordsRequestEntryList);
   	           PutRecordsResult putRecordsResult  = client.putRecords(putRecordsRequest);
   	          List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();   
   	          
   	          
   	          // The result list is read in step with the request list, so index j pairs each
   	          // result with its entry. A null sequence number marks a record that failed; it is
   	          // printed and not sent again.
   	          for (int j = 0; j < putRecordsResultEntryList.size(); j++) { 
   	              PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(j);
   	              PutRecordsResultEntry putRecordResultEntry = putRecordsResultEntryList.get(j);
   	              if (putRecordResultEntry.getSequenceNumber() != null) { 
   	                  // successful records are not reported for full batches
   	              } else {
   	                  System.out.println(String.format("Result %d: Error: Partition Key: %s; error %s -  %s", j, putRecordRequestEntry.getPartitionKey(), putRecordResultEntry.getErrorCode(), putRecordResultEntry.getErrorMessage()));
   	              }
    	           } 
   	           // Starting a new list and setting count back to zero begins the next group of up to
   	           // 500.
   	           putRecordsRequestEntryList = new ArrayList<>();
  	          count=0;
              }  
              } 
            // do we have pending records to send?
            if (count>0 && count<500) {
            	// Prints the list size and then the count, which are equal here.
            	System.out.println(putRecordsRequestEntryList.size()+"count:"+count);
	          	  putRecordsRequest.setRecords(putRecordsRequestEntryList);
	          	  
		           PutRecordsResult putRecordsResult  = client.putRecords(putRecordsRequest);
		           List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();   
		           
		           
		           for (int j = 0; j < putRecordsResultEntryList.size(); j++) { 
		               PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(j);
		               PutRecordsResultEntry putRecordResultEntry = putRecordsResultEntryList.get(j);
		               // Unlike full batches, this last batch also prints each success with its
		               // sequence number.
		               if (putRecordResultEntry.getSequenceNumber() != null) { 
		                   System.out.println(String.format("Result %d: Success : Partition Key: %s; Offset %s", j, putRecordRequestEntry.getPartitionKey(), putRecordResultEntry.getSequenceNumber()));
		               } else {
		                   System.out.println(String.format("Result %d: Error: Partition Key: %s; error %s -  %s", j, putRecordRequestEntry.getPartitionKey(), putRecordResultEntry.getErrorCode(), putRecordResultEntry.getErrorMessage()));
		               }
		           } 
		          putRecordsRequestEntryList = new ArrayList<>();
		          count=0;
		         
            }
       }


}
