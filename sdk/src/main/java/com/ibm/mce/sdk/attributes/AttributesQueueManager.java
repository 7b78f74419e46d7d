package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.queue.QueueManger;

public class AttributesQueueManager extends QueueManger
{
    private static AttributesTasksQueue attributesQueueInstance = null;
    
    /**
     * Returns the shared attributes tasks queue, creating it on first use
     * 
     * @param context
     *            Android context
     * @return AttributesTasksQueue instance
     */
    public static final synchronized AttributesTasksQueue getMCEAttributesQueue(Context context)
    {
        if (attributesQueueInstance == null)
        {
            attributesQueueInstance = new AttributesTasksQueue(context);
        }
        return attributesQueueInstance;
    }
    
	
    public AttributesQueueManager(Context context)
    {
    	// Every manager wraps the same shared queue.
    	super(context, getMCEAttributesQueue(context));	
    }

}
