/*
 * Backs an in-app message model with a Realm table row: each getter and setter reads or writes one
 * column of the bound row, using column positions stored in static fields. Static methods create
 * the table schema (initTable), check an existing table against the ten expected fields
 * (validateTable), and build or refresh rows from a JSONObject, a streaming JsonReader, or another
 * InAppMessageRealm instance (copyOrUpdate, copy, update). The column index fields are shared
 * static state and hold 0 until validateTable assigns them, so validation must run before any
 * accessor is used. Rule and ActionRealm link lists are filled by delegating to those types'
 * proxies, and a shared cache map lets one copy operation reuse rows it has already created.
 * equals and hashCode identify an object by Realm path, table name and row index, not by field
 * values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ibm.mce.sdk.plugin.inapp.ActionRealm;
import com.ibm.mce.sdk.plugin.inapp.InAppMessageRealm;
import com.ibm.mce.sdk.plugin.inapp.Rule;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageRealmRealmProxy extends InAppMessageRealm
    implements RealmObjectProxy {

    /**
     * Column positions inside the table for each persisted field. validateTable fills them from
     * the opened file's table, and every accessor below indexes the row with them.
     */
    private static long INDEX_ID;
    private static long INDEX_EXPIRATIONDATE;
    private static long INDEX_RULES;
    private static long INDEX_MAXVIEWS;
    private static long INDEX_TEMPLATENAME;
    private static long INDEX_TEMPLATECONTENT;
    private static long INDEX_ATTRIBUTION;
    private static long INDEX_MAILINGID;
    private static long INDEX_ACTIONS;
    private static long INDEX_TRIGGERDATE;
    /**
     * Maps each field name to its column index. validateTable builds a new map on every call;
     * until then the map is null, and getColumnIndices returns it in that state.
     */
    private static Map<String, Long> columnIndices;
    /**
     * The ten persisted field names, in the order initTable adds their columns. validateTable
     * requires each of them by name, and the list is wrapped unmodifiable so callers of
     * getFieldNames cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("expirationDate");
        fieldNames.add("rules");
        fieldNames.add("maxViews");
        fieldNames.add("templateName");
        fieldNames.add("templateContent");
        fieldNames.add("attribution");
        fieldNames.add("mailingId");
        fieldNames.add("actions");
        fieldNames.add("triggerDate");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The scalar accessors call checkIfValid before touching the row, so use of an invalid Realm
     * instance fails first. The column stores a long; values written through setId fit in an int,
     * so the cast returns them unchanged.
     */
    @Override
    public int getId() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
    }

    @Override
    public Date getExpirationDate() {
        realm.checkIfValid();
        return row.getDate(INDEX_EXPIRATIONDATE);
    }

    /**
     * The copy and update paths never pass null here; they substitute new Date(0), the epoch, for
     * a missing date.
     */
    @Override
    public void setExpirationDate(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_EXPIRATIONDATE, value);
    }

    /**
     * Wraps the row's link list in a RealmList. Adding to or clearing the returned list changes
     * the stored links, which is how the JSON and copy paths fill this field.
     */
    @Override
    public RealmList<Rule> getRules() {
        return new RealmList<Rule>(Rule.class, row.getLinkList(INDEX_RULES), realm);
    }

    /**
     * A null argument leaves the existing links as they are. Otherwise the links are cleared and
     * rebuilt from each element's row index, so every element must already be a managed Rule in
     * the link target table. Example: a list holding managed rules at rows 4 and 7 leaves the
     * links as [4, 7].
     */
    @Override
    public void setRules(RealmList<Rule> value) {
        LinkView links = row.getLinkList(INDEX_RULES);
        if (value == null) {
            return;
        }
        links.clear();
        for (Iterator<Rule> it = value.iterator(); it.hasNext();) {
            RealmObject linkedObject = (RealmObject) it.next();
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Stored as a long column; the JSON and copy paths only ever write int values here.
     */
    @Override
    public int getMaxViews() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_MAXVIEWS);
    }

    @Override
    public void setMaxViews(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_MAXVIEWS, value);
    }

    @Override
    public String getTemplateName() {
        realm.checkIfValid();
        return row.getString(INDEX_TEMPLATENAME);
    }

    /**
     * The JSON and copy paths replace a null or JSON-null value with "" before calling this
     * setter, so rows written through them hold an empty string instead of null.
     */
    @Override
    public void setTemplateName(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TEMPLATENAME, value);
    }

    @Override
    public String getTemplateContent() {
        realm.checkIfValid();
        return row.getString(INDEX_TEMPLATECONTENT);
    }

    @Override
    public void setTemplateContent(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TEMPLATECONTENT, value);
    }

    @Override
    public String getAttribution() {
        realm.checkIfValid();
        return row.getString(INDEX_ATTRIBUTION);
    }

    @Override
    public void setAttribution(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ATTRIBUTION, value);
    }

    @Override
    public String getMailingId() {
        realm.checkIfValid();
        return row.getString(INDEX_MAILINGID);
    }

    @Override
    public void setMailingId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MAILINGID, value);
    }

    @Override
    public RealmList<ActionRealm> getActions() {
        return new RealmList<ActionRealm>(ActionRealm.class, row.getLinkList(INDEX_ACTIONS), realm);
    }

    /**
     * Works like setRules for the actions link list. A null argument is ignored; otherwise the
     * links are replaced in iteration order, and duplicate elements are added as many times as
     * they appear.
     */
    @Override
    public void setActions(RealmList<ActionRealm> value) {
        LinkView links = row.getLinkList(INDEX_ACTIONS);
        if (value == null) {
            return;
        }
        links.clear();
        for (Iterator<ActionRealm> it = value.iterator(); it.hasNext();) {
            RealmObject linkedObject = (RealmObject) it.next();
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public Date getTriggerDate() {
        realm.checkIfValid();
        return row.getDate(INDEX_TRIGGERDATE);
    }

    @Override
    public void setTriggerDate(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_TRIGGERDATE, value);
    }

    /**
     * Creates and configures the table only when it is absent. An existing table is returned
     * unchanged and its columns are not checked; that check belongs to validateTable. The order of
     * the addColumn calls fixes the column positions of a newly created table.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_InAppMessageRealm")) {
            Table table = transaction.getTable("class_InAppMessageRealm");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.DATE, "expirationDate");
            // A link-list column needs its target table to exist first, so the Rule table is
            // created on demand before addColumnLink. If that table already exists, it is reused
            // as is.
            if (!transaction.hasTable("class_Rule")) {
                RuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "rules", transaction.getTable("class_Rule"));
            table.addColumn(ColumnType.INTEGER, "maxViews");
            table.addColumn(ColumnType.STRING, "templateName");
            table.addColumn(ColumnType.STRING, "templateContent");
            table.addColumn(ColumnType.STRING, "attribution");
            table.addColumn(ColumnType.STRING, "mailingId");
            // The ActionRealm target table is created on demand for the same reason as the Rule
            // table above.
            if (!transaction.hasTable("class_ActionRealm")) {
                ActionRealmRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "actions", transaction.getTable("class_ActionRealm"));
            table.addColumn(ColumnType.DATE, "triggerDate");
            // The search index and primary key are both set on id, and validateTable later
            // requires both.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_InAppMessageRealm");
    }

    /**
     * Stops with RealmMigrationNeededException at the first mismatch it finds. On success, it has
     * also assigned every INDEX_ field and columnIndices, which the accessors then rely on.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_InAppMessageRealm")) {
            Table table = transaction.getTable("class_InAppMessageRealm");
            // Requires exactly ten columns, so an extra column fails just as a missing one does.
            // Example: a table with 11 columns throws here even if all ten expected names are
            // present.
            if (table.getColumnCount() != 10) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 10 but was " + table.getColumnCount());
            }
            // The count check above guarantees that columns 0 to 9 exist, so this loop records the
            // name and type of every column.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 10; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            columnIndices = new HashMap<String, Long>();
            // getColumnIndex reports -1 for an unknown name, which aborts validation before any
            // INDEX_ field is assigned.
            for (String fieldName : getFieldNames()) {
                long index = table.getColumnIndex(fieldName);
                if (index == -1) {
                    throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type InAppMessageRealm");
                }
                columnIndices.put(fieldName, index);
            }
            INDEX_ID = table.getColumnIndex("id");
            INDEX_EXPIRATIONDATE = table.getColumnIndex("expirationDate");
            INDEX_RULES = table.getColumnIndex("rules");
            INDEX_MAXVIEWS = table.getColumnIndex("maxViews");
            INDEX_TEMPLATENAME = table.getColumnIndex("templateName");
            INDEX_TEMPLATECONTENT = table.getColumnIndex("templateContent");
            INDEX_ATTRIBUTION = table.getColumnIndex("attribution");
            INDEX_MAILINGID = table.getColumnIndex("mailingId");
            INDEX_ACTIONS = table.getColumnIndex("actions");
            INDEX_TRIGGERDATE = table.getColumnIndex("triggerDate");

            // From here each field is checked for its column type. The id column must also be the
            // primary key and carry a search index, which matches what initTable sets up.
            if (!columnTypes.containsKey("id")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'id'");
            }
            // getPrimaryKey returns a column position, so this passes only when the key is set on
            // the id column itself.
            if (table.getPrimaryKey() != table.getColumnIndex("id")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
            }
            if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
            }
            if (!columnTypes.containsKey("expirationDate")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'expirationDate'");
            }
            if (columnTypes.get("expirationDate") != ColumnType.DATE) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'expirationDate'");
            }
            if (!columnTypes.containsKey("rules")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'rules'");
            }
            if (columnTypes.get("rules") != ColumnType.LINK_LIST) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Rule' for field 'rules'");
            }
            // A link list also needs its target table to be present, and the link column's target
            // must have the same schema as the current class_Rule table.
            if (!transaction.hasTable("class_Rule")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Rule' for field 'rules'");
            }
            Table table_2 = transaction.getTable("class_Rule");
            if (!table.getLinkTarget(INDEX_RULES).hasSameSchema(table_2)) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'rules': '" + table.getLinkTarget(INDEX_RULES).getName() + "' expected - was '" + table_2.getName() + "'");
            }
            if (!columnTypes.containsKey("maxViews")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'maxViews'");
            }
            if (columnTypes.get("maxViews") != ColumnType.INTEGER) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'maxViews'");
            }
            if (!columnTypes.containsKey("templateName")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'templateName'");
            }
            if (columnTypes.get("templateName") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'templateName'");
            }
            if (!columnTypes.containsKey("templateContent")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'templateContent'");
            }
            if (columnTypes.get("templateContent") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'templateContent'");
            }
            if (!columnTypes.containsKey("attribution")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'attribution'");
            }
            if (columnTypes.get("attribution") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'attribution'");
            }
            if (!columnTypes.containsKey("mailingId")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'mailingId'");
            }
            if (columnTypes.get("mailingId") != ColumnType.STRING) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'mailingId'");
            }
            if (!columnTypes.containsKey("actions")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'actions'");
            }
            if (columnTypes.get("actions") != ColumnType.LINK_LIST) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'ActionRealm' for field 'actions'");
            }
            // The ActionRealm target table is checked the same way as the Rule target above.
            if (!transaction.hasTable("class_ActionRealm")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_ActionRealm' for field 'actions'");
            }
            Table table_3 = transaction.getTable("class_ActionRealm");
            if (!table.getLinkTarget(INDEX_ACTIONS).hasSameSchema(table_3)) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'actions': '" + table.getLinkTarget(INDEX_ACTIONS).getName() + "' expected - was '" + table_3.getName() + "'");
            }
            if (!columnTypes.containsKey("triggerDate")) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerDate'");
            }
            if (columnTypes.get("triggerDate") != ColumnType.DATE) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'triggerDate'");
            }
        } else {
            // A file without this class's table fails outright here; this method never creates the
            // table, which is initTable's job.
            throw new RealmMigrationNeededException(transaction.getPath(), "The InAppMessageRealm class is missing from the schema for this Realm.");
        }
    }

    public static String getTableName() {
        return "class_InAppMessageRealm";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update set and a non-null id that matches an existing row, that row is modified in
     * place; otherwise a new object is created. JSONObject.isNull is also true for absent keys, so
     * a missing or null number, date or list leaves that field alone. A string key that is present
     * with a null value writes "". Example: {"id":5,"templateName":null} against an existing row 5
     * changes only templateName, setting it to "".
     */
    public static InAppMessageRealm createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        InAppMessageRealm obj = null;
        if (update) {
            Table table = realm.getTable(InAppMessageRealm.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("id")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1) {
                    obj = new InAppMessageRealmRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // The new object is created without a key value, and id is then written from the JSON
            // just below.
            obj = realm.createObject(InAppMessageRealm.class);
        }
        if (!json.isNull("id")) {
            obj.setId(json.getInt("id"));
        }
        if (!json.isNull("expirationDate")) {
            // A date may arrive as a string, which is parsed by JsonUtils.stringToDate, or as a
            // number, which is taken as milliseconds since the epoch. Example: 86400000 gives a
            // date one day after the epoch.
            Object timestamp = json.get("expirationDate");
            if (timestamp instanceof String) {
                obj.setExpirationDate(JsonUtils.stringToDate((String) timestamp));
            } else {
                obj.setExpirationDate(new Date(json.getLong("expirationDate")));
            }
        }
        if (!json.isNull("rules")) {
            // A present rules array replaces the whole list. Each element is passed to Rule's
            // proxy with the same update flag, so nested rules can be updated or created as well.
            obj.getRules().clear();
            JSONArray array = json.getJSONArray("rules");
            for (int i = 0; i < array.length(); i++) {
                Rule rulesItem = RuleRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getRules().add(rulesItem);
            }
        }
        if (!json.isNull("maxViews")) {
            obj.setMaxViews(json.getInt("maxViews"));
        }
        // Unlike the numeric fields, string fields test has() first so that an explicit JSON null
        // can be turned into "" while an absent key leaves the value untouched.
        if (json.has("templateName")) {
            if (json.isNull("templateName")) {
                obj.setTemplateName("");
            } else {
                obj.setTemplateName(json.getString("templateName"));
            }
        }
        if (json.has("templateContent")) {
            if (json.isNull("templateContent")) {
                obj.setTemplateContent("");
            } else {
                obj.setTemplateContent(json.getString("templateContent"));
            }
        }
        if (json.has("attribution")) {
            if (json.isNull("attribution")) {
                obj.setAttribution("");
            } else {
                obj.setAttribution(json.getString("attribution"));
            }
        }
        if (json.has("mailingId")) {
            if (json.isNull("mailingId")) {
                obj.setMailingId("");
            } else {
                obj.setMailingId(json.getString("mailingId"));
            }
        }
        // A present actions array replaces the whole list, in the same way as rules, with each
        // element passed through ActionRealm's proxy.
        if (!json.isNull("actions")) {
            obj.getActions().clear();
            JSONArray array = json.getJSONArray("actions");
            for (int i = 0; i < array.length(); i++) {
                ActionRealm actionsItem = ActionRealmRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getActions().add(actionsItem);
            }
        }
        if (!json.isNull("triggerDate")) {
            Object timestamp = json.get("triggerDate");
            if (timestamp instanceof String) {
                obj.setTriggerDate(JsonUtils.stringToDate((String) timestamp));
            } else {
                obj.setTriggerDate(new Date(json.getLong("triggerDate")));
            }
        }
        return obj;
    }

    /**
     * Always creates a new row and never looks up an existing id. The reader must be positioned at
     * the start of an object; this method consumes that whole object, up to and including its
     * closing brace.
     */
    public static InAppMessageRealm createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        InAppMessageRealm obj = realm.createObject(InAppMessageRealm.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // For the non-string fields, a JSON null fails this test and falls through to the
            // final else, where it is skipped and the field keeps its default.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("expirationDate") && reader.peek() != JsonToken.NULL) {
                if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    // Numeric timestamps of -1 or below are ignored, so -1 leaves the date unset,
                    // while 0 sets the epoch.
                    if (timestamp > -1) {
                        obj.setExpirationDate(new Date(timestamp));
                    }
                } else {
                    obj.setExpirationDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("rules") && reader.peek() != JsonToken.NULL) {
                // Each array element is read as a full object by Rule's proxy, which creates a new
                // Rule row; the rows are appended in array order.
                reader.beginArray();
                while (reader.hasNext()) {
                    Rule item = RuleRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getRules().add(item);
                }
                reader.endArray();
            } else if (name.equals("maxViews") && reader.peek() != JsonToken.NULL) {
                obj.setMaxViews(reader.nextInt());
            } else if (name.equals("templateName")) {
                // The null token still has to be consumed with skipValue so that the next nextName
                // call lines up with the following key.
                if (reader.peek() == JsonToken.NULL) {
                    obj.setTemplateName("");
                    reader.skipValue();
                } else {
                    obj.setTemplateName(reader.nextString());
                }
            } else if (name.equals("templateContent")) {
                if (reader.peek() == JsonToken.NULL) {
                    obj.setTemplateContent("");
                    reader.skipValue();
                } else {
                    obj.setTemplateContent(reader.nextString());
                }
            } else if (name.equals("attribution")) {
                if (reader.peek() == JsonToken.NULL) {
                    obj.setAttribution("");
                    reader.skipValue();
                } else {
                    obj.setAttribution(reader.nextString());
                }
            } else if (name.equals("mailingId")) {
                if (reader.peek() == JsonToken.NULL) {
                    obj.setMailingId("");
                    reader.skipValue();
                } else {
                    obj.setMailingId(reader.nextString());
                }
            } else if (name.equals("actions") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                while (reader.hasNext()) {
                    ActionRealm item = ActionRealmRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getActions().add(item);
                }
                reader.endArray();
            } else if (name.equals("triggerDate") && reader.peek() != JsonToken.NULL) {
                if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setTriggerDate(new Date(timestamp));
                    }
                } else {
                    obj.setTriggerDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else {
                // Unknown keys are skipped whole, nested arrays and objects included, so the loop
                // stays aligned.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object that already belongs to a Realm with the same path is returned as is, without
     * copying. Otherwise, with update set, the row is looked up by id: if it is found, its fields
     * are overwritten by update; if not, the method falls back to copy and passes the original
     * flag on, so nested objects can still be updated.
     */
    public static InAppMessageRealm copyOrUpdate(Realm realm, InAppMessageRealm object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        InAppMessageRealm realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(InAppMessageRealm.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1) {
                realmObject = new InAppMessageRealmRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The cache entry is registered before the fields are overwritten, so later
                // lookups in the same operation find this row instead of making another one.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static InAppMessageRealm copy(Realm realm, InAppMessageRealm newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The row is created with its primary key up front and is cached at once, before any child
        // is copied, so a later reference to the same source object reuses this row.
        InAppMessageRealm realmObject = realm.createObject(InAppMessageRealm.class, Integer.valueOf(newObject.getId()));
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        // Null dates become new Date(0) and null strings become "", so a copied row never stores
        // null in these columns.
        realmObject.setExpirationDate(newObject.getExpirationDate() != null ? newObject.getExpirationDate() : new Date(0));
        RealmList<Rule> rulesList = newObject.getRules();
        if (rulesList != null) {
            RealmList<Rule> rulesRealmList = realmObject.getRules();
            for (int i = 0; i < rulesList.size(); i++) {
                // The cache is keyed by source object. Example: the same Rule instance listed
                // twice produces one row and two links, because the second lookup hits the cache.
                Rule cacherulesItem = (Rule) cache.get(rulesList.get(i));
                if (cacherulesItem != null) {
                    rulesRealmList.add(cacherulesItem);
                } else {
                    rulesRealmList.add(RuleRealmProxy.copyOrUpdate(realm, rulesList.get(i), update, cache));
                }
            }
        }
        realmObject.setMaxViews(newObject.getMaxViews());
        realmObject.setTemplateName(newObject.getTemplateName() != null ? newObject.getTemplateName() : "");
        realmObject.setTemplateContent(newObject.getTemplateContent() != null ? newObject.getTemplateContent() : "");
        realmObject.setAttribution(newObject.getAttribution() != null ? newObject.getAttribution() : "");
        realmObject.setMailingId(newObject.getMailingId() != null ? newObject.getMailingId() : "");
        RealmList<ActionRealm> actionsList = newObject.getActions();
        if (actionsList != null) {
            RealmList<ActionRealm> actionsRealmList = realmObject.getActions();
            for (int i = 0; i < actionsList.size(); i++) {
                ActionRealm cacheactionsItem = (ActionRealm) cache.get(actionsList.get(i));
                if (cacheactionsItem != null) {
                    actionsRealmList.add(cacheactionsItem);
                } else {
                    actionsRealmList.add(ActionRealmRealmProxy.copyOrUpdate(realm, actionsList.get(i), update, cache));
                }
            }
        }
        realmObject.setTriggerDate(newObject.getTriggerDate() != null ? newObject.getTriggerDate() : new Date(0));
        return realmObject;
    }

    /**
     * id is not written because the row was found by that very id. Both lists are cleared first,
     * so a null source list leaves them empty. Nested children are always processed with update
     * true, so existing rows that share their keys are overwritten.
     */
    static InAppMessageRealm update(Realm realm, InAppMessageRealm realmObject, InAppMessageRealm newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setExpirationDate(newObject.getExpirationDate() != null ? newObject.getExpirationDate() : new Date(0));
        RealmList<Rule> rulesList = newObject.getRules();
        RealmList<Rule> rulesRealmList = realmObject.getRules();
        rulesRealmList.clear();
        if (rulesList != null) {
            for (int i = 0; i < rulesList.size(); i++) {
                Rule cacherulesItem = (Rule) cache.get(rulesList.get(i));
                if (cacherulesItem != null) {
                    rulesRealmList.add(cacherulesItem);
                } else {
                    rulesRealmList.add(RuleRealmProxy.copyOrUpdate(realm, rulesList.get(i), true, cache));
                }
            }
        }
        realmObject.setMaxViews(newObject.getMaxViews());
        realmObject.setTemplateName(newObject.getTemplateName() != null ? newObject.getTemplateName() : "");
        realmObject.setTemplateContent(newObject.getTemplateContent() != null ? newObject.getTemplateContent() : "");
        realmObject.setAttribution(newObject.getAttribution() != null ? newObject.getAttribution() : "");
        realmObject.setMailingId(newObject.getMailingId() != null ? newObject.getMailingId() : "");
        RealmList<ActionRealm> actionsList = newObject.getActions();
        RealmList<ActionRealm> actionsRealmList = realmObject.getActions();
        actionsRealmList.clear();
        if (actionsList != null) {
            for (int i = 0; i < actionsList.size(); i++) {
                ActionRealm cacheactionsItem = (ActionRealm) cache.get(actionsList.get(i));
                if (cacheactionsItem != null) {
                    actionsRealmList.add(cacheactionsItem);
                } else {
                    actionsRealmList.add(ActionRealmRealmProxy.copyOrUpdate(realm, actionsList.get(i), true, cache));
                }
            }
        }
        realmObject.setTriggerDate(newObject.getTriggerDate() != null ? newObject.getTriggerDate() : new Date(0));
        return realmObject;
    }

    /**
     * Lists are shown only by their size, e.g. "{rules:RealmList<Rule>[3]}". The validity check
     * comes first so that no row access is attempted on an invalid object.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("InAppMessageRealm = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{expirationDate:");
        stringBuilder.append(getExpirationDate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{rules:");
        stringBuilder.append("RealmList<Rule>[").append(getRules().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxViews:");
        stringBuilder.append(getMaxViews());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{templateName:");
        stringBuilder.append(getTemplateName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{templateContent:");
        stringBuilder.append(getTemplateContent());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{attribution:");
        stringBuilder.append(getAttribution());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mailingId:");
        stringBuilder.append(getMailingId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{actions:");
        stringBuilder.append("RealmList<ActionRealm>[").append(getActions().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerDate:");
        stringBuilder.append(getTriggerDate());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the Realm path, table name and row index, starting from 17 with a multiplier of 31.
     * The long index is folded into an int by xoring its high and low 32 bits, so two proxies over
     * the same row hash alike, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Requires the exact same class, so an unmanaged InAppMessageRealm never equals a proxy. Two
     * proxies are equal when their Realm path, table name and row index all match; field values
     * are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InAppMessageRealmRealmProxy aInAppMessageRealm = (InAppMessageRealmRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aInAppMessageRealm.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aInAppMessageRealm.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aInAppMessageRealm.row.getIndex()) return false;

        return true;
    }
}
