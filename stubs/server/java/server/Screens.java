// Stand-in for the app's REST backend, which can't be had here: the screen half of it. Builds the
// Tab lists the app renders from backend-data.json (list pages filtered and paged from the stored
// records, forms filled with one record) and turns a saved form back into a record.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Turns the stored backend data into filled screens, and saved forms back into records. tabs and
 * emptyTabs work on deep copies of a service's Tabs, so filling never changes the stored screens.
 * The static saving methods read only the request and write into the record and file map they are
 * handed.
 */
final class Screens {

    // Area types (app.enums.ViewAction) and control types (app.enums.ControlType) this code acts on.
    static final int MAIN = 1, RELATION = 2, LIST = 3, FILTER = 4, SELECT = 5, SEARCH = 6, FILTER_PAGE = 7;
    static final int SEARCH_BOX = 9, FILE_UPLOAD = 10, ATTACHMENT = 13;
    /**
     * attribute() adds each of these flags as false to an Attribute object that lacks it; a flag
     * already present keeps its value.
     */
    private static final String[] FALSE_FLAGS = {"IsRequired", "IsRequiredWithParameters", "IsConditional",
            "IsServiceUsed", "IsCallBackUsed", "IsSearchCriteria"};
    /**
     * Request keys that requestDefaults copies into a new form's record, each as a {Value,Text}
     * pair; a key that is absent or null in the request is skipped.
     */
    private static final String[] REQUEST_IDS = {"AssetId", "WorkOrderTypeId", "MaterialTransactionTypeId",
            "DebitTransferTypeId", "ItemTransferTypeId"};

    /**
     * The parsed backend data; Services, Modules and the top-level Operators array are read from
     * it.
     */
    private final JsonObject data;
    /**
     * Stored file contents by doc path; withPicture reads a relation item's picture from here by
     * its DocPath.
     */
    private final Map<String, String> files;

    Screens(JsonObject data, Map<String, String> files) {
        this.data = data;
        this.files = files;
    }

    /**
     * A path that Services does not hold gives null; requestDefaults checks for that.
     */
    JsonObject service(String path) {
        return data.getAsJsonObject("Services").getAsJsonObject(path);
    }

    JsonObject module(String name) {
        // A null name and a name missing from Modules both give null, which record, matching and
        // properties treat as a module with no records.
        return name == null ? null : data.getAsJsonObject("Modules").getAsJsonObject(name);
    }

    /**
     * Returns the first record whose Id equals id, or null when the module or the id is unknown.
     */
    JsonObject record(String module, int id) {
        JsonObject m = module(module);
        if (m == null) return null;
        for (JsonElement r : m.getAsJsonArray("Records"))
            if (r.getAsJsonObject().get("Id").getAsInt() == id) return r.getAsJsonObject();
        return null;
    }

    /** The screen at path for this request; owner is the user code that owner-bound modules filter on. */
    JsonArray tabs(String path, JsonObject request, Map<String, String> query, String owner) {
        // Builds filters from the request, picks the record a form shows, then normalizes each tab
        // and fills its areas by type.
        JsonObject service = service(path);
        String module = str(service, "Module");
        // A deep copy, so filling and normalizing never alter the stored screen, which later calls
        // and emptyTabs read again.
        JsonArray tabs = service.getAsJsonArray("Tabs").deepCopy();
        List<Predicate<JsonObject>> filters = filters(request, module, query);
        // hasList becomes true if any area of any tab is a list or select area; only screens
        // without one treat their filters as a lookup of a single record.
        boolean hasList = false;
        for (JsonElement t : tabs)
            for (JsonElement a : t.getAsJsonObject().getAsJsonArray("Areas"))
                hasList |= isList(a.getAsJsonObject());
        JsonObject record = null;
        // An Id above zero loads that record; an unknown Id leaves record null, so the form falls
        // back to requestDefaults below.
        if (intOr(request, "Id", 0) > 0) record = record(module, intOr(request, "Id", 0));
        else if (!hasList && !filters.isEmpty()) {
            // matching sorts newest first, so when several records match, the one with the highest
            // Id is shown.
            record = matching(module, filters, owner).stream().findFirst().orElse(null);
            // A lookup (a scanned or typed code) that finds nothing is refused, naming what was looked up.
            if (record == null) throw new BackendServer.Refused(404, "No " + module + " record matches " + lookedUp(request, query) + ".");
        }
        // A new form (no Id and no lookup), or a screen with lists, gets a record holding only the
        // REQUEST_IDS that the request carried.
        if (record == null) record = requestDefaults(request, tabs);
        for (int i = 0; i < tabs.size(); i++) {
            JsonObject tab = tabs.get(i).getAsJsonObject();
            // Normalized before filling, so the row templates that list and relation areas copy
            // below already carry the default ids, control types and flags.
            normalizeTab(tab, i);
            JsonArray areas = tab.getAsJsonArray("Areas");
            for (int j = 0; j < areas.size(); j++) {
                JsonObject area = areas.get(j).getAsJsonObject();
                int type = intOr(area, "Type", MAIN);
                JsonArray rows = area.getAsJsonArray("Fields");
                if (isList(area)) {
                    fillList(area, module, filters, owner, request);
                } else if (type == RELATION) {
                    // A relation area lists the array the record stores under the area's Name; a
                    // record without that array gives no rows.
                    JsonArray items = record.has(str(area, "Name")) ? record.getAsJsonArray(str(area, "Name")) : new JsonArray();
                    // Each item becomes a filled copy of row 0 appended after it, so the template
                    // row stays first in Fields.
                    for (JsonElement item : items) rows.add(withPicture(row(rows.get(0).getAsJsonArray(), item.getAsJsonObject()), item.getAsJsonObject()));
                } else if (type == FILTER || type == SEARCH || type == FILTER_PAGE) {
                    // Filter and search areas echo what the request sent for the same tab name,
                    // position and type; with no match they keep the stored fields.
                    JsonObject sent = sentArea(request, str(tab, "Name"), j, type);
                    if (sent != null) area.add("Fields", sent.get("Fields"));
                } else {
                    // Main areas, and any type not handled above, have every row filled from the
                    // record's matching properties.
                    for (JsonElement r : rows) fill(r.getAsJsonArray(), record);
                }
            }
        }
        return tabs;
    }

    /** An empty copy of a screen (for offline templates): list areas hold only their row template, unfilled. */
    JsonArray emptyTabs(String path, JsonObject request) {
        // Runs the full screen fill first, with no query and no owner, then replaces the rows of
        // each list area with a single template.
        JsonArray tabs = tabs(path, request, Map.of(), null);
        JsonArray raw = service(path).getAsJsonArray("Tabs");
        for (int i = 0; i < tabs.size(); i++) {
            JsonArray areas = tabs.get(i).getAsJsonObject().getAsJsonArray("Areas");
            for (int j = 0; j < areas.size(); j++) {
                if (!isList(areas.get(j).getAsJsonObject())) continue;
                // The template comes from the stored, unnormalized screen; i and j line up because
                // tabs keeps the stored order of tabs and areas.
                JsonArray template = raw.get(i).getAsJsonObject().getAsJsonArray("Areas").get(j).getAsJsonObject().getAsJsonArray("Fields").get(0).getAsJsonArray().deepCopy();
                for (JsonElement f : template) {
                    normalizeField(f.getAsJsonObject());
                    // Its fields carry Text beside Value, as filled rows do: a list row is read by its Text.
                    obj(f.getAsJsonObject(), "Control").addProperty("Text", str(obj(f.getAsJsonObject(), "Control"), "Value"));
                }
                JsonArray rows = new JsonArray();
                rows.add(template);
                areas.get(j).getAsJsonObject().add("Fields", rows);
            }
        }
        return tabs;
    }

    /** The search box values and query values of a request, joined. */
    private static String lookedUp(JsonObject request, Map<String, String> query) {
        // Query values come first, then each search box that has a value: query {code: A1} and a
        // box holding pump give "A1, pump".
        List<String> out = new ArrayList<>(query.values());
        for (JsonObject field : fields(request.getAsJsonArray("Tabs")))
            if (intOr(field, "ControlType", 0) == SEARCH_BOX && str(obj(field, "Control"), "Value") != null) out.add(str(obj(field, "Control"), "Value"));
        return String.join(", ", out);
    }

    private static boolean isList(JsonObject area) {
        // An area with no Type counts as MAIN, so it is not a list.
        int type = intOr(area, "Type", MAIN);
        return type == LIST || type == SELECT;
    }

    // ---- lists: filter, page, rows ----

    private void fillList(JsonObject area, String module, List<Predicate<JsonObject>> filters, String owner, JsonObject request) {
        JsonArray template = area.getAsJsonArray("Fields").get(0).getAsJsonArray();
        // all skips the request's filters but keeps the owner filter and gives TotalCount; found
        // gives Count and the rows shown.
        List<JsonObject> all = matching(module, List.of(), owner);
        List<JsonObject> found = matching(module, filters, owner);
        // The records asked for by id (OfflineRecordIds, for offline checkout) come on one page.
        int page = str(request, "OfflineRecordIds") != null ? -1 : intOr(request, "Page", 1);
        int pageSize = intOr(area, "PageSize", 10);
        List<JsonObject> shown = found;
        if (page != -1) {
            // Pages start at 1, and anything lower is raised to 1. With 23 found and PageSize 10,
            // page 3 gives from 20 and rows 20 to 22, while page 5 gives from 23 and no rows.
            page = Math.max(page, 1);
            int from = Math.min((page - 1) * pageSize, found.size());
            shown = found.subList(from, Math.min(from + pageSize, found.size()));
        }
        JsonArray rows = new JsonArray();
        for (JsonObject r : shown) rows.add(row(template, r));
        area.add("Fields", rows);
        area.addProperty("Page", page);
        area.addProperty("PageSize", pageSize);
        area.addProperty("Count", found.size());
        area.addProperty("TotalCount", all.size());
    }

    /** The module's records (newest first) that pass every filter and belong to owner, when the module is owner-bound. */
    List<JsonObject> matching(String module, List<Predicate<JsonObject>> filters, String owner) {
        JsonObject m = module(module);
        List<JsonObject> out = new ArrayList<>();
        if (m == null) return out;
        String ownerProperty = str(m, "OwnerProperty");
        for (JsonElement e : m.getAsJsonArray("Records")) {
            JsonObject r = e.getAsJsonObject();
            // Owner filtering applies only when the module has an OwnerProperty and owner is
            // non-null; the property's value (the Value of a pair) must equal owner exactly.
            if (ownerProperty != null && owner != null && !owner.equals(value(r.get(ownerProperty)))) continue;
            // An empty filter list passes every record.
            if (filters.stream().allMatch(f -> f.test(r))) out.add(r);
        }
        // Highest Id first; this relies on every record's Id reading as an int.
        out.sort(Comparator.comparingInt((JsonObject r) -> r.get("Id").getAsInt()).reversed());
        return out;
    }

    /** Criterias (PropertyName/Operator/StartValue) and search boxes anywhere in the request's tabs, plus query parameters. */
    private List<Predicate<JsonObject>> filters(JsonObject request, String module, Map<String, String> query) {
        List<Predicate<JsonObject>> out = new ArrayList<>();
        // Only properties that some record of the module holds can be filtered on; any other query
        // key, criteria property or search property is ignored.
        List<String> known = properties(module);
        String ids = str(request, "OfflineRecordIds");
        if (ids != null) {
            // Ids are compared as exact strings with value(Id), so the list must hold them without
            // spaces, as in 3,4,9.
            List<String> wanted = List.of(ids.split(","));
            out.add(r -> wanted.contains(value(r.get("Id"))));
        }
        query.forEach((k, v) -> {
            // A query parameter that names a known property becomes an equality test (operator 1),
            // case-insensitive against Value or Text.
            if (known.contains(k)) out.add(r -> test(r.get(k), 1, v));
        });
        for (JsonObject field : fields(request.getAsJsonArray("Tabs"))) {
            JsonObject control = obj(field, "Control");
            List<JsonObject> criterias = list(control, "Criterias");
            // list builds a fresh list, so adding the field's criterias to the control's does not
            // change the request.
            criterias.addAll(list(field, "Criterias"));
            String value = str(control, "Value");
            if (intOr(field, "ControlType", 0) == SEARCH_BOX) {
                if (value == null || value.isBlank()) continue;
                // A search box with a value matches a record when any known property named by its
                // criterias contains the value; if none is named, every known property is
                // searched. If the module has no properties, no record matches.
                List<String> props = criterias.stream().map(c -> str(c, "PropertyName")).filter(known::contains).toList();
                List<String> where = props.isEmpty() ? known : props;
                out.add(r -> where.stream().anyMatch(p -> test(r.get(p), 0, value)));
                continue;
            }
            for (JsonObject c : criterias) {
                String property = str(c, "PropertyName"), own = str(c, "StartValue");
                // A criteria without its own start value (a check box's) takes the control's value.
                String start = own == null || own.isEmpty() ? value : own;
                int operator = intOr(c, "Operator", 0);
                // Operators 7 and 8 test for an empty or non-empty value and need no start value;
                // any other criteria without one, or without a known property, is dropped.
                boolean needsValue = operator != 7 && operator != 8;
                if (property == null || !known.contains(property) || (needsValue && (start == null || start.isEmpty()))) continue;
                out.add(r -> test(r.get(property), operator, start));
            }
        }
        return out;
    }

    /**
     * The union of keys over all of the module's records, in first-seen order and without repeats;
     * empty for an unknown module.
     */
    private List<String> properties(String module) {
        List<String> out = new ArrayList<>();
        JsonObject m = module(module);
        if (m != null)
            for (JsonElement r : m.getAsJsonArray("Records"))
                for (String k : r.getAsJsonObject().keySet()) if (!out.contains(k)) out.add(k);
        return out;
    }

    /** One app.enums.FilterOperator test of a stored value; 0 (None) means "contains". */
    static boolean test(JsonElement stored, int operator, String start) {
        String v = value(stored), text = text(stored);
        // A multiple selection's values come joined with "|": a record equal to any of them matches.
        if (operator == 1 && start.contains("|")) {
            for (String one : start.split("\\|")) if (test(stored, 1, one)) return true;
            return false;
        }
        switch (operator) {
            // Equality accepts either the stored Value or its Text, ignoring case.
            case 1: return v.equalsIgnoreCase(start) || text.equalsIgnoreCase(start);
            case 2: return !v.equalsIgnoreCase(start) && !text.equalsIgnoreCase(start);
            // The ordering operators use compare on the Value only, and an empty stored value
            // never passes them.
            case 3: return !v.isEmpty() && compare(v, start) > 0;
            case 4: return !v.isEmpty() && compare(v, start) >= 0;
            case 5: return !v.isEmpty() && compare(v, start) < 0;
            case 6: return !v.isEmpty() && compare(v, start) <= 0;
            case 7: return v.isEmpty();
            case 8: return !v.isEmpty();
            default:
                // Operator 0 and any unlisted operator mean a case-insensitive contains on Value
                // or Text; lowercasing with the root locale keeps results independent of the
                // default locale.
                String s = start.toLowerCase(Locale.ROOT);
                return v.toLowerCase(Locale.ROOT).contains(s) || text.toLowerCase(Locale.ROOT).contains(s);
        }
    }

    /** Numbers as numbers, the app's dates (dd.MM.yyyy [HH:mm]) and times as instants, the rest as text. */
    private static int compare(String a, String b) {
        try {
            // Numbers come first, when both sides parse as doubles: 9 against 10 gives -1, where
            // text order would put 9 after 10.
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ignored) {
        }
        // Patterns are tried from longest to shortest; the first one under which both sides parse
        // decides the result.
        for (String pattern : new String[]{"dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                // A date-only bound is compared against the date part of a date-time value.
                String x = a.length() > pattern.length() ? a.substring(0, pattern.length()) : a;
                return f.parse(x).compareTo(f.parse(b));
            } catch (ParseException | IndexOutOfBoundsException ignored) {
            }
        }
        // Anything that is neither a number, a date nor a time compares as text, ignoring case.
        return a.compareToIgnoreCase(b);
    }

    // ---- rows and fields ----

    /** A copy of the row template with every field whose Name is a record property filled from it. */
    private static JsonArray row(JsonArray template, JsonObject record) {
        // A deep copy, so the shared template is never filled and can be copied again for the next
        // record.
        JsonArray row = template.deepCopy();
        fill(row, record);
        return row;
    }

    private static void fill(JsonArray row, JsonObject record) {
        for (JsonElement e : row) {
            JsonObject field = e.getAsJsonObject();
            String name = str(field, "Name");
            // Fields with no Name, or with no matching property, keep the template's values.
            if (name != null && record.has(name)) setValue(field, record.get(name));
        }
    }

    private static void setValue(JsonObject field, JsonElement v) {
        JsonObject control = obj(field, "Control");
        String value = value(v), text = text(v);
        // File fields show the stored name as FileName and Text but get an empty Value, so no file
        // content travels inside a row.
        if (isFile(field)) {
            obj(control, "Attribute").addProperty("FileName", text);
            value = "";
        } else if (intOr(field, "ControlType", 1) == 1) {
            value = text; // labels show Value
        }
        control.addProperty("Value", value);
        control.addProperty("Text", text);
    }

    /** A picture field (Attachment) carries the stored picture itself, as Base64, for the app to draw. */
    private JsonArray withPicture(JsonArray row, JsonObject item) {
        // The picture is looked up by the item's DocPath, which store sets when it saves a file.
        String picture = files.get(str(item, "DocPath"));
        for (JsonElement e : row)
            if (picture != null && intOr(e.getAsJsonObject(), "ControlType", 0) == ATTACHMENT)
                obj(e.getAsJsonObject(), "Control").addProperty("Value", picture);
        return row;
    }

    /** Stored value: {Value,Text} pairs give Value, arrays their JSON, the rest their string. */
    static String value(JsonElement v) {
        // Missing values and JSON null both read as the empty string, which is what test's empty
        // and non-empty operators check.
        if (v == null || v.isJsonNull()) return "";
        // A pair {Value:5,Text:Five} gives 5; an object without Value gives its JSON text.
        if (v.isJsonObject()) return v.getAsJsonObject().has("Value") ? value(v.getAsJsonObject().get("Value")) : v.toString();
        return v.isJsonArray() ? v.toString() : v.getAsString();
    }

    static String text(JsonElement v) {
        // Gives a pair's Text when it has one, else the same as value, so plain stored values have
        // equal value and text.
        if (v != null && v.isJsonObject() && v.getAsJsonObject().has("Text")) return value(v.getAsJsonObject().get("Text"));
        return value(v);
    }

    static boolean isFile(JsonObject field) {
        int type = intOr(field, "ControlType", 0);
        return type == FILE_UPLOAD || type == ATTACHMENT;
    }

    /** A new form opened for a type or asset (WorkOrderTypeId, AssetId, ...) starts with it filled in. */
    private JsonObject requestDefaults(JsonObject request, JsonArray tabs) {
        JsonObject out = new JsonObject();
        for (String key : REQUEST_IDS) {
            if (!request.has(key) || request.get(key).isJsonNull()) continue;
            // Each present key must hold a number or a numeric string for getAsInt.
            int id = request.get(key).getAsInt();
            JsonObject pair = new JsonObject();
            pair.addProperty("Value", String.valueOf(id));
            pair.addProperty("Text", String.valueOf(id));
            // A field named after the key, whose ServiceMethodUrl names a service whose Module has
            // a record with this id, sets Text to that record's Text, or to its Code if it has no
            // Text; otherwise Text stays the id.
            for (JsonObject field : fields(tabs)) {
                // obj adds empty Control and Attribute objects to fields that lack them; these are
                // the copied tabs, not the stored ones.
                String url = str(obj(obj(field, "Control"), "Attribute"), "ServiceMethodUrl");
                JsonObject source = url == null || service(url) == null ? null : record(str(service(url), "Module"), id);
                // Each qualifying field overwrites Text, so the last one in tab order wins.
                if (key.equals(str(field, "Name")) && source != null) pair.addProperty("Text", text(source.has("Text") ? source.get("Text") : source.get("Code")));
            }
            out.add(key, pair);
        }
        return out;
    }

    private static JsonObject sentArea(JsonObject request, String tabName, int index, int type) {
        for (JsonObject tab : list(request, "Tabs")) {
            List<JsonObject> areas = list(tab, "Areas");
            // Takes the first request tab with the same Name whose area at the same position has
            // the same Type; a null tab name never matches.
            if (tabName != null && tabName.equals(str(tab, "Name")) && areas.size() > index && intOr(areas.get(index), "Type", -1) == type)
                return areas.get(index);
        }
        return null;
    }

    // ---- saving ----

    /** Names of the required fields (Control.Attribute.IsRequired) left empty in a saved form. */
    static List<String> missingRequired(JsonObject request) {
        List<String> out = new ArrayList<>();
        for (JsonObject tab : list(request, "Tabs"))
            for (JsonObject area : list(tab, "Areas")) {
                int type = intOr(area, "Type", MAIN);
                for (JsonArray row : rows(area)) {
                    // Blank relation rows, where only flag fields are filled, are spare rows and
                    // are not checked.
                    if (type == RELATION && blank(row)) continue;
                    for (JsonElement e : row) {
                        JsonObject field = e.getAsJsonObject();
                        JsonObject attribute = obj(obj(field, "Control"), "Attribute");
                        String value = str(obj(field, "Control"), "Value");
                        // Only a boolean true IsRequired counts; a missing or null flag means the
                        // field is optional.
                        boolean required = attribute.has("IsRequired") && !attribute.get("IsRequired").isJsonNull() && attribute.get("IsRequired").getAsBoolean();
                        // File fields are skipped, since forms filled by setValue carry an empty
                        // Value even for a stored file.
                        if (required && (value == null || value.isEmpty()) && !isFile(field))
                            out.add(str(field, "Text") != null ? str(field, "Text") : str(field, "Name"));
                    }
                }
            }
        return out;
    }

    /** Copies a saved form into record: main areas field by field, relation areas as row lists (files go to files). */
    static void store(JsonObject request, JsonObject record, String module, Map<String, String> files) {
        // The record's Id, read as a string, becomes part of every file path stored below.
        String id = record.get("Id").getAsString();
        for (JsonObject tab : list(request, "Tabs"))
            for (JsonObject area : list(tab, "Areas")) {
                int type = intOr(area, "Type", MAIN);
                // Only MAIN areas and named RELATION areas are stored; filter, search and list
                // areas are ignored.
                if (type == MAIN) {
                    for (JsonArray row : rows(area))
                        for (JsonElement e : row) {
                            JsonObject field = e.getAsJsonObject();
                            String name = str(field, "Name");
                            // Labels only show a record; they are not edited, so they are not written back.
                            if (name != null && !name.equals("Id") && intOr(field, "ControlType", 1) != 1) record.add(name, read(field));
                        }
                } else if (type == RELATION && str(area, "Name") != null) {
                    // A relation is rebuilt from the rows sent and replaces the stored array
                    // whole, so a row that was not sent is gone.
                    JsonArray items = new JsonArray();
                    for (JsonArray row : rows(area)) {
                        // Blank rows, and rows whose IsDelete field holds true in any case, are
                        // dropped.
                        if (blank(row) || "true".equalsIgnoreCase(fieldValue(row, "IsDelete"))) continue;
                        JsonObject item = new JsonObject();
                        String docPath = null;
                        for (JsonElement e : row) {
                            JsonObject field = e.getAsJsonObject();
                            String name = str(field, "Name");
                            JsonObject control = obj(field, "Control");
                            if (name == null) continue;
                            if (isFile(field) && str(control, "Value") != null && !str(control, "Value").isEmpty()) {
                                String fileName = str(obj(control, "Attribute"), "FileName");
                                // An upload without a FileName is named by its item's position
                                // among the kept rows: the first kept row of module Orders, record
                                // 7, becomes Orders/7/file-1.
                                if (fileName == null) fileName = "file-" + (items.size() + 1);
                                docPath = module + "/" + id + "/" + fileName;
                                // The content goes to files; the item keeps only the file name.
                                files.put(docPath, str(control, "Value"));
                                item.addProperty(name, fileName);
                            } else {
                                item.add(name, read(field));
                            }
                        }
                        // When one row has several file fields, DocPath names the last one saved.
                        if (docPath != null) item.addProperty("DocPath", docPath);
                        items.add(item);
                    }
                    record.add(str(area, "Name"), items);
                }
            }
    }

    private static JsonElement read(JsonObject field) {
        JsonObject control = obj(field, "Control");
        String value = str(control, "Value"), text = str(control, "Text");
        // An empty or missing Value falls back to Text, then to the empty string.
        if (value == null || value.isEmpty()) value = text == null ? "" : text;
        int type = intOr(field, "ControlType", 0);
        // For control types 3 and 12, a Text that differs from Value keeps the pair: Value 4 with
        // Text Open stores {Value:4,Text:Open}, while an empty Value with Text Open stores just
        // Open.
        if ((type == 3 || type == 12) && text != null && !text.isEmpty() && !text.equals(value)) {
            JsonObject pair = new JsonObject();
            pair.addProperty("Value", value);
            pair.addProperty("Text", text);
            return pair;
        }
        return new com.google.gson.JsonPrimitive(value);
    }

    private static boolean blank(JsonArray row) {
        for (JsonElement e : row) {
            JsonObject field = e.getAsJsonObject();
            String name = str(field, "Name");
            // Unnamed fields and flag fields, whose names start with Is (such as IsDelete), do not
            // count, so a row with only flags set is blank, and so is a row with no fields.
            if (name == null || name.startsWith("Is")) continue;
            String v = str(obj(field, "Control"), "Value");
            if (v != null && !v.isEmpty()) return false;
        }
        return true;
    }

    private static String fieldValue(JsonArray row, String name) {
        for (JsonElement e : row)
            if (name.equals(str(e.getAsJsonObject(), "Name"))) return str(obj(e.getAsJsonObject(), "Control"), "Value");
        return null;
    }

    // ---- defaults the app's models rely on (ids, attributes, unboxed flags) ----

    private void normalizeTab(JsonObject tab, int index) {
        // A tab's Id defaults to its Name, and its Index to its position in the screen.
        if (!tab.has("Id")) tab.addProperty("Id", str(tab, "Name"));
        if (!tab.has("Index")) tab.addProperty("Index", index);
        if (!tab.has("SubTemplate")) tab.addProperty("SubTemplate", 0);
        // Flags are defaulted on the tab, on each area and on every field of every row, templates
        // included.
        attribute(tab);
        for (JsonObject area : list(tab, "Areas")) {
            attribute(area);
            for (JsonArray row : rows(area))
                for (JsonElement e : row) normalizeField(e.getAsJsonObject());
        }
    }

    private void normalizeField(JsonObject field) {
        String name = str(field, "Name");
        if (!field.has("Id") && name != null) field.addProperty("Id", name);
        // ControlType defaults to 1, the label type that setValue and store also assume when it is
        // missing.
        if (!field.has("ControlType")) field.addProperty("ControlType", 1);
        if (!field.has("ValueType")) field.addProperty("ValueType", 0);
        JsonObject control = obj(field, "Control");
        if (!control.has("Id")) control.addProperty("Id", str(field, "Id"));
        if (!control.has("Name")) control.addProperty("Name", name != null ? name : "");
        // An absent Value is taken from Text, else set to the empty string.
        if (!control.has("Value")) control.addProperty("Value", control.has("Text") ? str(control, "Text") : "");
        attribute(field);
        attribute(control);
        // A control's header (Placeholder) is the field's text unless the screen names another.
        if (!obj(control, "Attribute").has("Placeholder") && str(field, "Text") != null)
            obj(control, "Attribute").addProperty("Placeholder", str(field, "Text"));
        // Each control with Criterias gets its own copy of the data's top-level Operators, unless
        // the screen already gave it some.
        if (control.has("Criterias") && !control.has("Operators")) control.add("Operators", data.get("Operators").deepCopy());
    }

    private static void attribute(JsonObject owner) {
        JsonObject attribute = obj(owner, "Attribute");
        for (String flag : FALSE_FLAGS) if (!attribute.has(flag)) attribute.addProperty(flag, false);
    }

    // ---- small JSON helpers ----

    static List<JsonObject> fields(JsonArray tabs) {
        List<JsonObject> out = new ArrayList<>();
        // Flattens tabs into the field objects of their areas' rows; null tabs give an empty list,
        // and entries that are not objects are skipped.
        if (tabs == null) return out;
        for (JsonElement t : tabs)
            for (JsonObject area : list(t.getAsJsonObject(), "Areas"))
                for (JsonArray row : rows(area))
                    for (JsonElement f : row) if (f.isJsonObject()) out.add(f.getAsJsonObject());
        return out;
    }

    private static List<JsonArray> rows(JsonObject area) {
        List<JsonArray> out = new ArrayList<>();
        JsonElement fields = area.get("Fields");
        // A missing or non-array Fields gives no rows; only array entries count as rows.
        if (fields != null && fields.isJsonArray())
            for (JsonElement r : fields.getAsJsonArray()) if (r.isJsonArray()) out.add(r.getAsJsonArray());
        return out;
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        // A null object, a missing key or a non-array value gives an empty list; each call builds
        // a new list, so callers may add to it.
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        return out;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing or non-object value is replaced by a new empty object attached to o. Callers
        // can therefore chain obj calls without null checks, though this writes into the JSON they
        // read.
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            o.add(key, e);
        }
        return e.getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Missing values and JSON null give null; a primitive gives its string (5 gives 5), and
        // objects and arrays give their JSON text.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intOr(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            // Numbers and integer strings convert (12 gives 12, a numeric 3.7 gives 3); a
            // non-integer string such as "3.7", or an object, falls back through the caught
            // exception.
            return e == null || e.isJsonNull() ? fallback : e.getAsInt();
        } catch (RuntimeException notANumber) {
            return fallback;
        }
    }
}
