/*
 * Accepts requests to update or delete user and channel attributes, records a caller-supplied
 * callback under a random request ID, and hands the request to QueuedAttributesClientImpl with
 * that ID, or a null ID when there is no callback. The static sendCallback later looks up the ID,
 * reports success to the stored callback and forgets it. The map of pending callbacks is static,
 * so all instances share it under its own lock. setAttributesNow and deleteAttributesNow do the
 * immediate work: they check registration, serialize the input and call AttributesManager.
 * AttributesOperationImpl wraps one such call as a Runnable that reports its outcome to its
 * callback.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.OperationCallback;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesClient;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.apiinternal.AttributesClientInternal;
import com.ibm.mce.sdk.util.AttributesUtil;
import com.ibm.mce.sdk.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Attributes client implementation
 * This class is implementing attributes management of user and channel 
 *
 */
public class AttributesClientImpl implements AttributesClient, AttributesClientInternal
{
	/**
	 * Log tag used by every Logger.d call in this class.
	 */
	private final static String TAG = "AttributesClient";
	
	/**
	 * A single-thread executor runs submitted operations one at a time, in submission order;
	 * instances built with the no-argument constructor all share it.
	 */
	private static final Executor ATTRIBUTE_OPERATIONS_EXECUTOR = Executors.newSingleThreadExecutor();
	
	/**
	 * Pairs a caller's callback with the operation object describing its request, so the callback
	 * receives the operation it was registered for.
	 */
	static class AttributesCallbackHolder
	{
		private OperationCallback<AttributesOperation> callback;
		private AttributesOperation attributesOperation;

		public AttributesCallbackHolder(OperationCallback<AttributesOperation> callback, AttributesOperation attributesOperation)
		{
			this.attributesOperation = attributesOperation;
			this.callback = callback;
		}
		
		/**
		 * Always reports success, with a result of (true, null, null); no failure is delivered
		 * through this path.
		 */
		public void sendCallback()
		{
			callback.onSuccess(attributesOperation, new OperationResult(true, null, null));
		}
		
	}
	
	// Map between Attributes request ID and callback that needs to be called when request is being processed
	/*package*/ final static Map<String, AttributesCallbackHolder> REQUEST_ID_TO_CALLBACK = new HashMap<String, AttributesCallbackHolder>();
	
    /**
     * Holds the same lock as the puts in the four request methods, and removes the holder after
     * invoking it, so a second call with the same ID finds nothing and does nothing. A null or
     * unknown ID is ignored. The callback runs while the lock is held.
     */
    static void sendCallback(String requestId)
    {
        synchronized (REQUEST_ID_TO_CALLBACK)
        {
            AttributesCallbackHolder callbackHolder = REQUEST_ID_TO_CALLBACK.get(requestId);
            
            // Only requests made with a callback have a holder
            if(callbackHolder != null)
            {
                callbackHolder.sendCallback();
                REQUEST_ID_TO_CALLBACK.remove(requestId);
            }
        }
    }

	/**
	 * Executor supplied at construction; the no-argument constructor passes the shared
	 * single-thread executor.
	 */
	private Executor executor;
	
	public AttributesClientImpl(Executor executor){
		this.executor = executor;
	}
	
	public AttributesClientImpl(){
		this(ATTRIBUTE_OPERATIONS_EXECUTOR);
	}

	@Override
	public void setUserAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback)
	{
		// While this method is called setUserAttributes, its real behavior is to call updateUserAttributes
		updateUserAttributes(context, attributes, callback);
	}
		
	/**
	 * A request ID is created only when a callback is given. The holder goes into the map before
	 * the request is handed to the queue, so it is present whenever sendCallback is later called
	 * with that ID. Without a callback, null is passed as the ID.
	 */
	@Override
        public void updateUserAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback)
        {
            String requestId = null;
            
            if (callback != null)
            {
                requestId = UUID.randomUUID().toString();
                
                synchronized (REQUEST_ID_TO_CALLBACK)
                {
                    REQUEST_ID_TO_CALLBACK.put(requestId, new AttributesCallbackHolder(callback, AttributesOperationImpl.createUpdateUserAttributesOperation(this, context, attributes, callback)));
                }
            }
            
            QueuedAttributesClientImpl.setAttributes(context, attributes, false, true, requestId);          
        }
		
		

		/**
		 * Same registration pattern as updateUserAttributes, but the operation records the
		 * attribute keys, and the request goes to the queue's delete path.
		 */
		@Override
		public void deleteUserAttributes(Context context, List<String> attributeKeys, OperationCallback<AttributesOperation> callback)
		{
		    String requestId = null;
		    
            if (callback != null)
            {
                requestId = UUID.randomUUID().toString();
    			
    			synchronized (REQUEST_ID_TO_CALLBACK)
    			{
    				REQUEST_ID_TO_CALLBACK.put(requestId, new AttributesCallbackHolder(callback, AttributesOperationImpl.createDeleteUserAttributesOperation(this, context, attributeKeys, callback)));
    			}
            }			
			
			QueuedAttributesClientImpl.deleteAttributes(context, attributeKeys, false, requestId);
		}
		
		/**
		 * Matches updateUserAttributes except that the first flag passed to the queue is true
		 * rather than false, and the recorded operation is marked as a channel operation.
		 */
		@Override
	    public void updateChannelAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback)
	    {
	        String requestId = null;
	        
	        if (callback != null)
	        {
	            requestId = UUID.randomUUID().toString();
	            
	            synchronized (REQUEST_ID_TO_CALLBACK)
	            {
	                REQUEST_ID_TO_CALLBACK.put(requestId, new AttributesCallbackHolder(callback, AttributesOperationImpl.createUpdateChannelAttributesOperation(this, context, attributes, callback)));
	            }
	        }
	        
	        QueuedAttributesClientImpl.setAttributes(context, attributes, true, true, requestId);
	    }

	    /**
	     * Channel counterpart of deleteUserAttributes; the queue call passes true instead of
	     * false.
	     */
	    @Override
	    public void deleteChannelAttributes(Context context, List<String> attributeKeys, OperationCallback<AttributesOperation> callback)
	    {
	        String requestId = null;
	        
	        if (callback != null)
	        {
	            requestId = UUID.randomUUID().toString();
	            
	            synchronized (REQUEST_ID_TO_CALLBACK)
	            {
	                REQUEST_ID_TO_CALLBACK.put(requestId, new AttributesCallbackHolder(callback, AttributesOperationImpl.createDeleteChannelAttributesOperation(this, context, attributeKeys, callback)));
	            }
	        }	        
	        
	        QueuedAttributesClientImpl.deleteAttributes(context, attributeKeys, true, requestId);
	    }

	/**
	 * Runs the operation's run() on the given executor; its outcome reaches the caller only
	 * through the operation's callback.
	 */
	static void executeAttributesOperation(AttributesOperationImpl attributesOperation, Executor executor)
	{
		executor.execute(attributesOperation);
	}
	
	/**
	 * Set attributes of user or channel.
	 * @param context - mCE context
	 * @param attributes - the attributes to set.
	 * @param channel - true for channel attributes and false for user attributes.
	 * @throws JSONException 
	 */
	public OperationResult setAttributesNow(Context context, List<Attribute> attributes, boolean channel, boolean update, boolean fromQueue) throws JSONException, IOException
	{
		Logger.d(TAG, "SDK set attributes now was called with channel = " + channel + " & update = " + update);
		// An empty list returns success immediately, before registration is read or anything is
		// sent.
		if (attributes.isEmpty()){
			return new OperationResult(true, null, null);
		}
		RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
		// Both IDs are required, since the attribute URLs are built from the user ID and, for
		// channels, the channel ID; if either is missing the call fails with an empty result.
		if(registrationDetails.getUserId()==null || registrationDetails.getChannelId()==null){
			Logger.d(TAG, "User id or channel id are missing. Set attributes was canceled");
			return new OperationResult(false, null, null);
		}		
		// The attributes are serialized to a single string, and AttributesManager sends that
		// string, passing the channel, update and fromQueue flags through unchanged.
		String attributesString = AttributesUtil.getAttributesAsString(attributes);
		return AttributesManager.setAttributes(context, channel, update, attributesString, fromQueue);
	}
	
	/**
	 * Delete attributes of user or channel.
	 * @param context - mCE context
	 * @param attributeKeys - the keys of the attributes to delete.
	 * @param channel - true for channel attributes and false for user attributes.
	 * @throws JSONException 
	 */
	public OperationResult deleteAttributesNow(Context context, List<String> attributeKeys, boolean channel, boolean fromQueue) throws JSONException, IOException
	{
		Logger.d(TAG, "SDK delete attributes now was called with channel = " + channel);
		
		// Unlike setAttributesNow there is no empty-list check, so an empty key list still goes
		// through the ID check and on to AttributesManager.
		RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
		if(registrationDetails.getUserId()==null || registrationDetails.getChannelId()==null){
			Logger.d(TAG, "User id or channel id are missing. Delete attributes was canceled");
			return new OperationResult(false, null, null);
		}
		String keysString = AttributesUtil.getAttributeKeysAsString(attributeKeys);
		return AttributesManager.deleteAttributes(context, channel, keysString, fromQueue);
	}
	
	/**
	 * Holds a single request's inputs: attributes for updates or keys for deletes, with the other
	 * left null. When run, it performs the request through setAttributesNow or deleteAttributesNow
	 * of its client and reports the outcome to its callback.
	 */
	private static class AttributesOperationImpl implements AttributesOperation, Runnable
	{
		private Context context;
		private List<Attribute> attributes;
		private List<String> attributeKeys;
		private Type type;
		private OperationCallback<AttributesOperation> callback;
		private AttributesClientImpl client;
		private boolean channel;
		
		/**
		 * User factories set channel to false and channel factories set it to true. Update
		 * factories store the attributes and leave the keys null; delete factories do the reverse.
		 */
		static AttributesOperationImpl createUpdateUserAttributesOperation(AttributesClientImpl client, Context context, 
				List<Attribute> attributes, OperationCallback<AttributesOperation> callback)
		{
			return new AttributesOperationImpl(client, context, attributes, null, Type.updateAttributes, callback, false);
		}

		static AttributesOperationImpl createDeleteUserAttributesOperation(AttributesClientImpl client, Context context, 
				List<String> attributeKeys, OperationCallback<AttributesOperation> callback)
		{
			return new AttributesOperationImpl(client, context, null, attributeKeys, Type.deleteAttributes, callback, false);
		}

	    static AttributesOperationImpl createUpdateChannelAttributesOperation(AttributesClientImpl client, Context context, 
	            List<Attribute> attributes, OperationCallback<AttributesOperation> callback)
	    {
	        return new AttributesOperationImpl(client, context, attributes, null, Type.updateAttributes, callback, true);
	    }

	    static AttributesOperationImpl createDeleteChannelAttributesOperation(AttributesClientImpl client, Context context, 
	            List<String> attributeKeys, OperationCallback<AttributesOperation> callback)
	    {
	        return new AttributesOperationImpl(client, context, null, attributeKeys, Type.deleteAttributes, callback, true);
	    }

	    private AttributesOperationImpl(AttributesClientImpl client, Context context, List<Attribute> attributes, List<String> attributeKeys,
				Type type, OperationCallback<AttributesOperation> callback, boolean channel)
		{
			this.client = client;
			this.context = context;
			this.attributes = attributes;
			this.attributeKeys = attributeKeys;
			this.type = type;
			this.callback = callback;
			this.channel = channel;
		}
			
		@Override
		public List<Attribute> getAttributes()
		{
			return attributes;
		}

		@Override
		public List<String> getAttributeKeys()
		{
			return attributeKeys;
		}

		@Override
		public Type getType()
		{
			return type;
		}

		@Override
		public boolean isChannel()
		{
			return channel;
		}

		@Override
		public void run()
		{
			try
			{
				OperationResult result = null;

				// Update operations always pass update=true and fromQueue=false; delete operations
				// pass fromQueue=false.
				switch(type)
				{
					case updateAttributes:
						result = client.setAttributesNow(context, attributes, channel, true, false);
						break;
					case deleteAttributes:
						result = client.deleteAttributesNow(context, attributeKeys, channel, false);
						break;
				}

				// isSuccess decides the route: onSuccess when true, onFailure when false; either
				// way the callback receives the returned result unchanged.
				if(result.isSuccess())
					callback.onSuccess(this, result);
				else
					callback.onFailure(this, result);
			} catch(Throwable error)
			{
				// Any throwable, including the JSONException and IOException the Now methods
				// declare, is turned into a failure result that carries the error.
				callback.onFailure(this, new OperationResult(false, null, error));
			}
		}
	}
}
