/*
 * Checks that Timesheet turns a server answer into fields and writes it back. fromJSONArray reads
 * an array of sheets, each with a list of typed attributes, and fills the sheet and its items.
 * toJson writes the sheet back in the same typeid/value form, while Item.toJson writes items flat,
 * keyed by field name. SERVER_ANSWER is parsed afresh in each test, so no test sees another's
 * objects. An attribute without a value and a nested item list exercise the null and nested paths
 * in both directions.
 */
package no.syromex.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class TimesheetTest {

    /**
     * One sheet whose attributes are matched by typeid: 152 has no value key, to check a null
     * field, and 294 holds a list of items, each itself a list of typeid/value pairs, the last of
     * which (227) again has no value.
     */
    private static final String SERVER_ANSWER = "[{\"id\":7,\"startdate\":20240101,\"enddate\":0,\"description\":\"Uke 11\","
            + "\"attributes\":["
            + "{\"typeid\":3,\"name\":\"Bruker\",\"type\":1,\"value\":5},"
            + "{\"typeid\":8,\"name\":\"Kommentar\",\"type\":7,\"value\":\"Brøyting\"},"
            + "{\"typeid\":11,\"name\":\"Dato\",\"type\":7,\"value\":\"2024-03-15\"},"
            + "{\"typeid\":152,\"name\":\"Endret\",\"type\":7},"
            + "{\"typeid\":298,\"name\":\"Låst\",\"type\":3,\"value\":true},"
            + "{\"typeid\":294,\"name\":\"Timer\",\"type\":9,\"value\":[{\"typeid\":295,\"value\":["
            + "{\"typeid\":2,\"value\":12},{\"typeid\":296,\"value\":\"2024-03-15T07:00:00+0000\"},"
            + "{\"typeid\":297,\"value\":\"2024-03-15T09:30:00+0000\"},{\"typeid\":283,\"value\":150},"
            + "{\"typeid\":8,\"value\":\"Skilt\"},{\"typeid\":227}]}]}]}]";

    @Test
    public void readsTheServersTimesheets() throws Exception {
        Timesheet[] sheets = Timesheet.fromJSONArray(SERVER_ANSWER);
        assertEquals(1, sheets.length);
        Timesheet t = sheets[0];
        assertEquals(7, t.id);
        assertEquals(5, t.userId);
        assertEquals("Brøyting", t.comment);
        assertEquals("2024-03-15", new SimpleDateFormat("yyyy-MM-dd").format(t.date));
        assertNull(t.changedDate);
        assertTrue(t.isLocked);
        assertEquals(1, t.items.size());
        Timesheet.Item item = t.items.get(0);
        assertEquals(12, item.taskid);
        assertEquals(150, item.usedTime);
        // The item's start and end are two and a half hours apart, so their difference must be 2.5
        // × 3 600 000 = 9 000 000 ms, and the zero delta demands an exact match.
        assertEquals(2.5 * 3600000, item.endtime.getTime() - item.starttime.getTime(), 0);
        assertNull(item.externalId);

        // An empty answer gives null rather than an empty array, and a single object instead of an
        // array is still read as one sheet.
        assertNull(Timesheet.fromJSONArray(""));
        assertEquals(1, Timesheet.fromJSONArray(new JSONArray(SERVER_ANSWER).getJSONObject(0).toString()).length);
    }

    @Test
    public void anAttributeWithoutNameOrTypeFailsTheParse() {
        try {
            // The attribute has typeid and value but no name or type keys, and parsing must stop
            // with a JSONException rather than skip it.
            Timesheet.fromJSONArray("[{\"id\":1,\"startdate\":0,\"enddate\":0,\"attributes\":[{\"typeid\":8,\"value\":\"x\"}]}]");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void writesTheItemsTheServerReads() throws Exception {
        Timesheet t = Timesheet.fromJSONArray(SERVER_ANSWER)[0];
        JSONObject json = new JSONObject(Timesheet.toJson(t));
        assertEquals(7, json.getInt("id"));
        JSONArray attributes = json.getJSONArray("attributes");
        JSONObject items = null;
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject a = attributes.getJSONObject(i);
            // The changed-date field was null after parsing, so its attribute must come back
            // without a value or with a JSON null.
            if (a.getInt("typeid") == 152)
                assertTrue(a.isNull("value"));
            if (a.getInt("typeid") == 294)
                items = a;
        }
        JSONArray item = items.getJSONArray("value").getJSONObject(0).getJSONArray("value");
        assertEquals(12, item.getJSONObject(0).getInt("value"));
        // Index 3 of the item's pairs is used time, the same position as typeid 283 in
        // SERVER_ANSWER, so writing back keeps the pair order.
        assertEquals(150, item.getJSONObject(3).getLong("value"));

        // The flat form uses field names such as taskid and comment instead of typeid pairs.
        JSONArray flat = new JSONArray(Timesheet.Item.toJson(t.items.toArray(new Timesheet.Item[0])));
        assertEquals(12, flat.getJSONObject(0).getInt("taskid"));
        assertEquals("Skilt", flat.getJSONObject(0).getString("comment"));
    }
}
