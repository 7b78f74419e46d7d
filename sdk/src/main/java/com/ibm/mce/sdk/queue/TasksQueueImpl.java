/*
 * Implements TasksQueue over a content provider at queueUri, where each row holds an idcol key, a
 * task name and an extra string. The head is the row with the smallest idcol, found by a subselect
 * on queueTableName, so first-in-first-out order depends on idcol growing with each insert. peek
 * and remove each address that row on their own, and poll calls them in turn. Most operations
 * first log the whole table through getAllTasks.
 */
package com.ibm.mce.sdk.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

public abstract class TasksQueueImpl implements TasksQueue{

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n© Copyright IBM Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
   private static final String TAG = "TasksQueue";
   private final Context context;
    private Uri queueUri;
    private String queueTableName;


   public TasksQueueImpl(Context context,Uri queueUri , String queueTableName) {
      this.context = context;
      this.queueUri = queueUri;
      this.queueTableName = queueTableName;
      }

   @Override
   public void offer(String task,String extra){
      Logger.d(TAG, "Added for " + this.getClass().getName() + ": " + task + " [" + extra + "]");
      ContentValues values = new ContentValues();
      values.put("task",task);
      values.put("extra",extra);
      // No idcol is supplied, so the provider assigns it, and that value sets the row's place in
      // the order.
      context.getContentResolver().insert(queueUri, values);
       Logger.d(TAG, " After add tasks are "+getAllTasks(context));
      }

   @Override
   public int elementCount(){
      int result;
      // Counts rows by fetching only idcol; a null cursor counts as 0.
      Cursor c = context.getContentResolver().query(queueUri, new String[]{"idcol"}, null, null, null);
      if(c!=null){
         result = c.getCount();
         c.close();
         return result;
         }
      return 0;
      }

    @Override
   public Task peek(){
      Task result;
       Logger.d(TAG, "on task peek state is "+getAllTasks(context));
      // The subselect names queueTableName directly, so that table must be the one behind
      // queueUri, or the head is looked up in the wrong table.
      Cursor c = context.getContentResolver().query(queueUri,new String[]{"idcol", "task", "extra"}," idcol = (select min(idcol) FROM "+queueTableName+")",null,null);
      if(c!=null){
         result = Task.getTaskFromCursor(c);
         Logger.d(TAG, "Loaded for " + this.getClass().getName() + ": " + result);
         c.close();
          Logger.d(TAG, "task peek returned "+result);
         return result;
         }
       Logger.d(TAG, "task peek returned null");
      // Reached only when the provider returns no cursor at all.
      return null;
      }

   @Override
   public void remove(){
       Logger.d(TAG, "on task remove state is "+getAllTasks(context));
      // On an empty table min(idcol) is NULL, and an SQL comparison with NULL matches no row, so
      // nothing is deleted.
      context.getContentResolver().delete(queueUri," idcol = (select min(idcol) FROM "+queueTableName+")",null);
      Logger.d(TAG, "Remove head for " + this.getClass().getName());
      }

   @Override
   public void removeAll(){
       Logger.d(TAG, "on task remove all state is "+getAllTasks(context));
      context.getContentResolver().delete(queueUri,null,null);
      Logger.d(TAG, "Removed all tasks from "+queueUri);
      }

   @Override
   public Task poll(){
      // peek runs before remove, so the returned task is the head that remove deletes, as long as
      // no other writer changes the table between the two calls.
      Task t = peek();
      remove();
       Logger.d(TAG, "task poll returned "+t);
      return t;
      }

   /**
    * Builds a snapshot of every row for the log lines; the column indices 0, 1 and 2 follow the
    * projection order idcol, task, extra.
    */
   private List<Task> getAllTasks(Context c) {
      Cursor cursor = c.getContentResolver().query(queueUri,new String[]{"idcol", "task", "extra"},null,null,null);
      List<Task> result = new LinkedList<Task>();
      if(cursor!=null && cursor.getCount()>0){
         while(cursor.moveToNext()){
            Task t = new Task(cursor.getInt(0),cursor.getString(1),cursor.getString(2));
            result.add(t);
            }
         }
      if(cursor!=null){
         cursor.close();
         }
      return result;
      }
   }
