/*
 * Moves contract-benefits messages from an Azure Service Bus subscription into an Amazon Kinesis
 * stream, and reports events through an SNS topic. main reads the TFX_INTEGRATION_SET system
 * property to pick the namespace and stream, then calls receiveMessages. receiveMessages runs a
 * processor whose processMessage callback enriches each JSON body and appends it to the static
 * msgArr. When processError releases the latch on a lost message lock, receiveMessages closes the
 * processor, puts the buffered records in one PutRecords call and, if any were consumed, publishes
 * a restart notice. main then loops and starts again, with msgArr, snsClient and topicArn set anew
 * on each pass.
 */
package com.galdarel.wa.consumer.WAfunctions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.exception.ExceptionUtils;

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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.SnsException;

public class ContractBenefitConsumer {

	/**
	 * Records waiting for Kinesis, each an enriched JSON string followed by ':' and its
	 * contractID. processMessage fills it, and kinesisput empties it once receiveMessages is
	 * released.
	 */
	static ArrayList<String> msgArr;
	/**
	 * Rebuilt at the start of each pass of main, and read by every pubTopic call in this class.
	 */
	static SnsClient snsClient;
	/**
	 * Read from TFX_SNS_TOPIC_ARN on each pass; it is null when that property is absent.
	 */
	static String topicArn;
	/**
	 * receiveMessages, processMessage and processError each overwrite it just before they notify,
	 * so it only ever holds the latest subject.
	 */
	static String subject;
	
	  public static void main(String[] args) {
	   // Each pass of the loop starts the consumer afresh; the next pass is its restart.
	   while (true) {
		  String kinesisName = null;
		  String connectionString= null;
		  String topicName= null;
		  String subName= null;
		  
		  // Selects the namespace, topic and stream. If the property is absent, main ends here with a
		  // NullPointerException that names it.
		  String integrationSet = Objects.requireNonNull(System.getProperty("TFX_INTEGRATION_SET"), "TFX_INTEGRATION_SET is not set");
		  topicArn = System.getProperty("TFX_SNS_TOPIC_ARN");
		  
		  snsClient = SnsClient.builder().region(Region.US_EAST_1).build();
	  try {
		  
		  // The match is exact and case-sensitive, so a value such as Dev or prod falls through to
		  // the last branch.
		  if (integrationSet.equals("dev")) {
			  
			  connectionString = "Endpoint=sb://namespace-a.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<SHARED_ACCESS_KEY>";
		  	  topicName = "contract-benefits";
		  	  subName = "AnalyticsTeam";
		  	  kinesisName="am-warranty-dev-log-compaction";
		  	  
		  	 System.out.println ("*****Starting Contract Benefit Consumer in "+integrationSet+"*****");
		  }	
		  else if (integrationSet.equals("test")) {
			  connectionString = "Endpoint=sb://namespace-b.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<SHARED_ACCESS_KEY>";
		  	  topicName = "contract-benefits";
		  	  subName = "AnalyticsTeam";			
		  	  // test reads from its own namespace but writes to the dev stream.
		  	  kinesisName="am-warranty-dev-log-compaction";
		  	  
		  	System.out.println ("*****Starting Contract Benefit Consumer in "+integrationSet+"*****");	
		  }
		  else if (integrationSet.equals("stage")) {
			  // stage shares dev's namespace but has a stream of its own.
			  connectionString = "Endpoint=sb://namespace-a.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<SHARED_ACCESS_KEY>";
		  	  topicName = "contract-benefits";
		  	  subName = "AnalyticsTeam";			
		  	  kinesisName="am-warranty-stage-log-compaction";
		  	  
		  	System.out.println ("*****Starting Contract Benefit Consumer in "+integrationSet+"*****");
		  }
		  else  { // prod and any other set
			  connectionString = "Endpoint=sb://namespace-c.example/;SharedAccessKeyName=AnalyticsTeam;SharedAccessKey=<SHARED_ACCESS_KEY>";
		  	  topicName = "contract-benefits";
		  	  subName = "AnalyticsTeam";				
		  	  kinesisName="am-warranty-prod-log-compaction";
		  	  
		  	 System.out.println ("*****Starting Contract Benefit Consumer in "+integrationSet+"*****");
		  }
	      // A new buffer for each pass, created before the processor starts, so processMessage
	      // always has a list to add to.
	      msgArr = new ArrayList<>();
	      
	      // Blocks until the latch opens; exceptions from here or from kinesisput go to the catch
	      // below, and the loop carries on.
	      receiveMessages(connectionString, topicName, subName, kinesisName);
	      
	    } catch (Exception e) {
	    	// The full trace is printed instead of being rethrown, so main's loop is not ended by
	    	// it.
	    	System.out.println(ExceptionUtils.getStackTrace(e));
	    } finally {
	    	System.out.println("*****SubscriptionClient closed, Restarting the consumer*****");
	    	// Runs after both a normal return and a caught exception, so every exit leads to a
	    	// fresh start in the next pass.
	    }
	   }
	  }
		  
		 
	  
	  /**
	   * Starts a processor on the subscription and blocks on the latch. It then closes the processor
	   * and sends whatever msgArr holds to kinesisName.
	   */
	  static void receiveMessages(String connectionString, String topicName, String subName, String kinesisName) throws Exception
	  {
	    // In this class only processError's lost-lock branch counts this down; the fatal reasons
	    // leave through System.exit instead.
	    final CountDownLatch countdownLatch = new CountDownLatch(1);

	    // Procses all the messages
	  final ServiceBusProcessorClient subClient = new ServiceBusClientBuilder()
	            .connectionString(connectionString)
	            .processor() 					//use this if processing messages concurrently
	            .topicName(topicName)
	            .subscriptionName(subName)
	            .processMessage(ContractBenefitConsumer::processMessage)
	    
	            .processError(context -> processError(context, countdownLatch))
	            .buildProcessorClient();

	    System.out.println("Starting " + subClient.getIdentifier() + " to receive....");
	    // start does not block; from here on, messages reach processMessage on the processor's
	    // threads.
	    subClient.start();

	    countdownLatch.await();
	    // Closed first, so the processor stops taking messages before the buffer is counted and
	    // sent.
	    subClient.close();
	   
	    System.out.println("*****Finishing receiving Service Bus messages. Total message count is "+msgArr.size()+",sending records to Kinesis*****");
	    // The count is taken before kinesisput, because kinesisput clears msgArr and the size
	    // would read 0 afterwards.
	    int consumed = msgArr.size();
	    kinesisput(msgArr,kinesisName);
	    
	    // No notice is sent for an empty pass; 37 buffered records, for example, give "...Total
	    // number of consumed messages are: 37".
	    if (consumed>0) {
	    	 subject = "Contract Benefit Consumer restarted in "+System.getProperty("TFX_INTEGRATION_SET")+" Environment";
	 		 String message = "Contract Benefit Consumer restarted, Total number of consumed messages are: "+consumed;
	 		 pubTopic(snsClient, message, subject, topicArn);
	 		 System.out.println("SNS notification successfully sent to Topic");
	    }
	    
	   
	  }

	  /**
	   * Parses the body as a JSON object and adds processDate, eventType, messageid and
	   * enqueuedDate to it, then appends the serialised object plus ':' plus its contractID to
	   * msgArr. Any failure skips the append and sends an SNS notice instead. Causes include a
	   * missing eventType property (get returns null and toString throws), a body that is not a
	   * JSON object, or no contractID field.
	   */
	  static void processMessage(ServiceBusReceivedMessageContext context) {
	    try {
		 ServiceBusReceivedMessage message = context.getMessage();
		 String eventType = message.getApplicationProperties().get("eventType").toString();
		 String messageid =  message.getMessageId();
		 OffsetDateTime processDate = OffsetDateTime.now();
		 OffsetDateTime enqDate = message.getEnqueuedTime(); 
		 String lmessage = message.getBody().toString();
		 JsonObject agentMessageJsonObj = JsonParser.parseString(lmessage).getAsJsonObject();
		 String contractID = "";
		 
	      JsonElement contractIdJsonElement = agentMessageJsonObj.get("contractID");
          // A numeric contractID such as 42 comes back as "42"; a missing field makes get return
          // null, and this line then throws.
          contractID = contractIdJsonElement.getAsString();
	      
          // addProperty replaces any field of the same name that the body already carried.
          agentMessageJsonObj.addProperty("processDate", processDate.toString());
	      agentMessageJsonObj.addProperty("eventType", eventType);
	      agentMessageJsonObj.addProperty("messageid", messageid);
	      agentMessageJsonObj.addProperty("enqueuedDate", enqDate.toString());
	      
	      // For example, a body of {"contractID":"C7"} is stored as
	      // {"contractID":"C7","processDate":"…","eventType":"…","messageid":"…","enqueuedDate":"…"}:C7.
	      msgArr.add(agentMessageJsonObj.toString()+":"+contractID);
	      
	      System.out.println(
	          String.format("Message processd=>" +" Seq %s. Contents: %s", 
	              context.getMessage().getSequenceNumber(),
	              message.getBody()));
	    } catch (Exception ex) {
		      
        	System.out.println(
			          String.format("Error opperation=>" +" Seq %s. Contents: %s", 
			              context.getMessage().getSequenceNumber(),
			              ex.getMessage()));
			
		      subject = "Consumer processing exception: "+ex.getMessage();
		 	  // The notice body lists the stack frames only, without the exception's message text.
		 	  String message = Arrays.toString(ex.getStackTrace());
		 	  pubTopic(snsClient, message, subject, topicArn);
		 	  System.out.println("SNS exception notification successfully sent to Topic");
	      }
	  }	
	
	  /**
	   * Handles processor errors by reason. Errors that are not a ServiceBusException, and any
	   * unlisted reason, are only printed. A disabled or missing entity, or a refused
	   * authorisation, is reported over SNS, and the JVM exits with status 0 five seconds later,
	   * so main does not restart. A lost message lock releases the latch, which makes
	   * receiveMessages flush the buffer and main restart. A busy service holds this callback for
	   * five seconds.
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
	      try {
	    	    System.out.printf("An unrecoverable error occurred. Stopping processing with reason %s: %s%n",
                reason, exception.getMessage());

	            subject = "AZURE Service Bus errored out with exception";
		 		String message = exception.getMessage()+" Error opperation=>"+context.getException();
		 		pubTopic(snsClient, message, subject, topicArn);
		 		System.out.println("SNS exception notification successfully sent to Topic");
		 		Thread.sleep(5000);
		 		System.exit(0);
	      } catch (Exception x) {
	          // Reached when a step before the exit throws something other than SnsException,
	          // which pubTopic handles by exiting; the notice is tried again under another
	          // subject, and the processor keeps running.
	          subject = "AZURE Service Bus exception errored out";
		 	  String message = exception.getMessage()+" Error opperation=>"+context.getException();
		 	  pubTopic(snsClient, message, subject, topicArn);
		 	  System.out.println("SNS exception notification successfully sent to Topic");	    	  
	      }
	    } else if (reason == ServiceBusFailureReason.MESSAGE_LOCK_LOST) {
	    	 System.out.printf("Message lock lost for message: %s%n", context.getException());
	    	 // The only point where this class opens the latch; it leads to a flush of msgArr and
	    	 // a fresh pass of main.
	    	 latch.countDown();
	      
	    } else if (reason == ServiceBusFailureReason.SERVICE_BUSY) {
	      
	      try {
	        // Choosing an arbitrary amount of time to wait until trying again.
	    	 System.out.println();
	        System.out.println("Unable to complete the operation because the Service Bus service was busy. Waiting for 5 seconds before trying again.");
	        // Holds the callback thread for five seconds, then returns; nothing here retries the
	        // operation.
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
	   * Sends every string in list as one UTF-8 record, each with a random partition key, in a
	   * single PutRecords call to kinesisName, then clears list. If the call throws, the clear is
	   * skipped and the exception passes to the caller. Failures of single records do not throw;
	   * they are only printed.
	   */
	  public static void kinesisput(ArrayList<String> list, String kinesisName) throws Exception {
		 	      
		 	    // create a low-level AmazonKinesis client
		 	    final AmazonKinesis client = AmazonKinesisClientBuilder.standard().withRegion(Regions.US_EAST_1).build();

		 	    // Build a PutRecords request
		 	    final PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
		 	    putRecordsRequest.setStreamName(kinesisName);
		 	    // assemble the list of records to put to Kinesis Streams
		 	    final List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>();
		 	    
		 	    Random rng = new Random();
		 	    for (String strRecord : list)
		 	    {
		 	        PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
		 	        // The record holds the text as UTF-8.
		 	        putRecordsRequestEntry.setData(ByteBuffer.wrap(strRecord.getBytes(StandardCharsets.UTF_8)));
		 	        // Each record gets a fresh random key, such as partitionKey--1208346, so
		 	        // records scatter over shards with no grouping by contract.
		 	        putRecordsRequestEntry.setPartitionKey(String.format("partitionKey-%d",  rng.nextInt()));
		 	        putRecordsRequestEntryList.add(putRecordsRequestEntry);
		 	    }
		 	    
		 	    putRecordsRequest.setRecords(putRecordsRequestEntryList);
		 	    final PutRecordsResult putRecordsResult = client.putRecords(putRecordsRequest);
		 	    client.shutdown();

		 	    System.out.println("Put x records result:  " + putRecordsResult);
		 	    
		 	    // print failed messages for debugging 
		 	    if (putRecordsResult.getFailedRecordCount() > 0)
		 	    { for (int i = 0; i < putRecordsResult.getRecords().size(); i++) {
		 	        // Results come back in request order, so entry i and result i describe the
		 	        // same record.
		 	        final PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(i);
		 	        final PutRecordsResultEntry putRecordsRequestEntryResult = putRecordsResult.getRecords().get(i);
		 	        if (putRecordsRequestEntryResult.getErrorCode() != null) {
		 	            System.out.println(putRecordRequestEntry);
		 	            System.out.println(putRecordsRequestEntryResult);
		 	        }
		 	    }
		 	    }
		 	    
		 	    // Runs whether or not some records failed, so failed records are not kept for
		 	    // another attempt.
		 	    list.clear();
		    	
		    }
	  /**
	   * Publishes message under subject to topicArn. On SnsException it prints the service's error
	   * text and exits the JVM with status 1, so no caller continues after a rejected publish;
	   * other exceptions reach the caller.
	   */
	  public static void pubTopic(SnsClient snsClient, String message, String subject, String topicArn) {

	        try {
	            PublishRequest request = PublishRequest.builder()
	                .message(message)
	                .subject(subject)
	                .topicArn(topicArn)
	                .build();
	            snsClient.publish(request);

	        } catch (SnsException e) {
	            System.err.println(e.awsErrorDetails().errorMessage());
	            System.exit(1);
	        }
	    	  
	    }
}
