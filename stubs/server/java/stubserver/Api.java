// Stand-in of mirrorScope's backend: the JSON routes, {"responseCode":"0","returnObject":...} or an error code.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.num;
import static stubserver.StubServer.str;

final class Api {

    // error codes (the app shows string HTTP_EEROR<code>)
    static final String PHONE_NOT_REGISTERED = "1001"; // 该手机号未注册
    static final String WRONG_PASSWORD = "1002"; // 密码错误
    static final String WRONG_CODE = "1003"; // 验证码错误或已失效
    static final String PHONE_REGISTERED = "1004"; // 该手机号已注册
    static final String UNKNOWN_RECORD = "1005"; // 病历不存在
    static final String UNKNOWN_DOCTOR = "1006"; // 医生不存在
    static final String MISSING_PARAMETER = "1007"; // 缺少必要参数
    static final String NO_FILE = "1008"; // 未收到上传的文件
    static final String UNKNOWN_HOSPITAL_OR_DEPARTMENT = "1009"; // 医院或科室不存在
    static final String NOT_YOURS = "1010"; // 无权操作该病历
    static final String UNKNOWN_PATIENT = "1011"; // 患者不存在
    static final String UNKNOWN_AD = "1012"; // 广告不存在

    /** A request refused with an error code. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    /** The keys of the login object (the app's DoctorNew). */
    private static final String[] DOCTOR_KEYS = {"id", "name", "sex", "depId", "depName", "hospId", "hospName",
            "cityId", "isEnterprise", "roleCode", "eHospitalId", "eHospitalName", "pHospitalId", "pHospitalName",
            "birthday", "avatar", "pictures", "fee", "consultationFee", "honor", "specialty", "status"};

    /** updateDoctor: request key -> stored doctor key. */
    private static final String[][] DOCTOR_FIELDS = {{"doctorName", "name"}, {"doctorSex", "sex"},
            {"doctorBirthday", "birthday"}, {"doctorAvatar", "avatar"}, {"doctorHonor", "honor"},
            {"doctorSpecialty", "specialty"}, {"doctorFee", "fee"}, {"consultationFee", "consultationFee"},
            {"doctorStatus", "status"}};

    /** otherInfo keys shown as picture rows, with their labels. */
    private static final Map<String, String> IMAGE_ROWS = new LinkedHashMap<>();

    static {
        IMAGE_ROWS.put("path_combine", "全景图");
        IMAGE_ROWS.put("eye_left", "左眼");
        IMAGE_ROWS.put("eye_right", "右眼");
    }

    private final StubServer s;
    private final SecureRandom random = new SecureRandom();

    Api(StubServer s) {
        this.s = s;
    }

    StubServer.Reply call(String route, Map<String, String> p, Map<String, Multipart.Part> parts) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonElement result;
            switch (route) {
                case "update": result = update(); break;
                case "login_url": result = login(p); break;
                case "register_sendCode": result = sendCode(p); break;
                case "register": result = register(p); break;
                case "resetPwd": result = resetPwd(p); break;
                case "getAllByType": result = listRecords(p, null); break;
                case "getAllByTypeByPt": result = listRecords(p, need(p, "patientId")); break;
                case "deleteMedical": result = deleteMedical(p); break;
                case "medicalDetail": result = medicalDetail(p); break;
                case "getStatus": result = getStatus(p); break;
                case "getByTeleNo": result = getByTeleNo(p); break;
                case "getMedicalByClient": result = StubServer.array(copies(s.checkTypes)); break;
                case "addByDoctor": result = addByDoctor(p); break;
                case "selectDoctors": result = selectDoctors(p); break;
                case "chooseDoctors2Report": result = chooseDoctors2Report(p); break;
                case "upload":
                case "medicalUpload": result = upload(p, parts); break;
                case "uploadPathImg": result = scanUpload(p, parts, "tile"); break;
                case "uploadPathDetailImg": result = scanUpload(p, parts, "shot"); break;
                case "uploadCertificate": result = uploadCertificate(p); break;
                case "getByCityCode":
                case "getByCityHospName": result = hospitals(p); break;
                case "addHospital": result = addHospital(p); break;
                case "getFullLevel": result = StubServer.array(copies(s.departments)); break;
                case "updateDoctor": result = updateDoctor(p); break;
                case "getAdListByType": result = ads(p); break;
                case "openAD": result = openAd(p); break;
                default:
                    return new StubServer.Reply(404, "text/plain; charset=utf-8", "no route: " + route);
            }
            reply.addProperty("responseCode", "0");
            if (result != null) {
                reply.add("returnObject", result);
            }
        } catch (Fail f) {
            reply.addProperty("responseCode", f.code);
        }
        return new StubServer.Reply(200, "application/json; charset=utf-8", reply.toString());
    }

    // ---- accounts ----

    private JsonElement update() {
        JsonObject v = s.version.deepCopy();
        String url = str(v, "downloadUrl");
        if (!url.isEmpty() && !url.startsWith("http")) {
            v.addProperty("downloadUrl", s.base() + url);
        }
        return v;
    }

    private JsonElement login(Map<String, String> p) {
        JsonObject d = s.doctorByPhone(need(p, "doctorTeleno"));
        if (d == null) {
            throw new Fail(PHONE_NOT_REGISTERED);
        }
        if (!str(d, "password").equalsIgnoreCase(need(p, "doctorPassword"))) {
            throw new Fail(WRONG_PASSWORD);
        }
        return doctorNew(d);
    }

    /** The login object: every DoctorNew key as a string; depId and status numeric. */
    private JsonObject doctorNew(JsonObject d) {
        JsonObject o = new JsonObject();
        for (String key : DOCTOR_KEYS) {
            o.addProperty(key, str(d, key));
        }
        for (String key : new String[] {"depId", "status"}) {
            if (str(o, key).isEmpty()) {
                o.addProperty(key, "0");
            }
        }
        return o;
    }

    /** The SMS: a random 6-digit code, kept per phone and printed on the console. */
    private JsonElement sendCode(Map<String, String> p) {
        String phone = need(p, "teleNo");
        String code = String.format("%06d", random.nextInt(1000000));
        s.codes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return null;
    }

    private void checkCode(String phone, String code) {
        if (!code.equals(s.codes.get(phone))) {
            throw new Fail(WRONG_CODE);
        }
    }

    private JsonElement register(Map<String, String> p) {
        String phone = need(p, "doctorTeleno");
        String password = need(p, "doctorPassword");
        String code = need(p, "code");
        if (s.doctorByPhone(phone) != null) {
            throw new Fail(PHONE_REGISTERED);
        }
        checkCode(phone, code);
        s.codes.remove(phone);
        JsonObject d = new JsonObject();
        String id = StubServer.newId(s.doctors);
        for (String key : DOCTOR_KEYS) {
            d.addProperty(key, "");
        }
        d.addProperty("id", id);
        d.addProperty("phone", phone);
        d.addProperty("password", password);
        d.addProperty("name", p.getOrDefault("doctorName", ""));
        d.addProperty("sex", p.getOrDefault("doctorSex", "0"));
        d.addProperty("birthday", p.getOrDefault("doctorBirthday", ""));
        d.addProperty("depId", "0");
        d.addProperty("isEnterprise", "0");
        d.addProperty("roleCode", "ROLE_YS");
        d.addProperty("fee", "0");
        d.addProperty("consultationFee", "0");
        d.addProperty("status", "1");
        s.doctors.put(id, d);
        return new JsonPrimitive(id);
    }

    private JsonElement resetPwd(Map<String, String> p) {
        String phone = need(p, "doctorTeleno");
        String password = need(p, "doctorPassword");
        String code = need(p, "code");
        JsonObject d = s.doctorByPhone(phone);
        if (d == null) {
            throw new Fail(PHONE_NOT_REGISTERED);
        }
        checkCode(phone, code);
        s.codes.remove(phone);
        d.addProperty("password", password);
        return null;
    }

    private JsonElement updateDoctor(Map<String, String> p) {
        JsonObject d = doctor(need(p, "doctorId"));
        String hospitalId = given(p, "hospital.hospitalId");
        JsonObject h = null;
        if (hospitalId != null) {
            h = s.hospitals.get(hospitalId);
            if (h == null) {
                throw new Fail(UNKNOWN_HOSPITAL_OR_DEPARTMENT);
            }
        }
        String departmentId = given(p, "department.departmentId");
        JsonObject dep = null;
        if (departmentId != null && !departmentId.equals("0")) {
            dep = department(departmentId);
            if (dep == null) {
                throw new Fail(UNKNOWN_HOSPITAL_OR_DEPARTMENT);
            }
        }
        for (String[] f : DOCTOR_FIELDS) {
            String v = p.get(f[0]);
            if (v != null && !v.equals("null")) {
                d.addProperty(f[1], v);
            }
        }
        if (h != null) {
            d.addProperty("hospId", hospitalId);
            d.addProperty("hospName", str(h, "hospitalName"));
            d.addProperty("eHospitalId", hospitalId);
            d.addProperty("eHospitalName", str(h, "hospitalName"));
            d.addProperty("cityId", str(h, "cityCode"));
        }
        if (dep != null) {
            d.addProperty("depId", departmentId);
            d.addProperty("depName", str(dep, "departmentName"));
        }
        return doctorNew(d);
    }

    private JsonObject department(String id) {
        for (JsonObject first : s.departments) {
            if (str(first, "departmentId").equals(id)) {
                return first;
            }
            for (JsonElement child : first.getAsJsonArray("subList")) {
                if (str(child.getAsJsonObject(), "departmentId").equals(id)) {
                    return child.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Stores the certificate pictures on the doctor ("pictures"); status 1 or 4 becomes 2 (under review). */
    private JsonElement uploadCertificate(Map<String, String> p) {
        JsonObject d = doctor(need(p, "doctorId"));
        d.addProperty("pictures", need(p, "certificate"));
        if (str(d, "status").equals("1") || str(d, "status").equals("4")) {
            d.addProperty("status", "2");
        }
        return null;
    }

    // ---- records ----

    private JsonElement listRecords(Map<String, String> p, String patientId) {
        String doctorId = need(p, "doctorId");
        doctor(doctorId);
        String type = p.getOrDefault("medicalType", "");
        String keyword = p.getOrDefault("keyword", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : s.records.values()) {
            JsonObject patient = s.patients.get(str(r, "patientId"));
            boolean match = str(r, "doctorId").equals(doctorId)
                    && (patientId == null || str(r, "patientId").equals(patientId))
                    && (type.isEmpty() || str(r, "medicalType").equals(type))
                    && (keyword.isEmpty() || str(r, "medicalTypeName").contains(keyword)
                            || str(r, "medicalConclusion").contains(keyword)
                            || (patient != null && (str(patient, "name").contains(keyword)
                                    || str(patient, "teleNo").contains(keyword))));
            if (match) {
                found.add(r);
            }
        }
        found.sort((a, b) -> Long.compare(b.get("medicalDate").getAsLong(), a.get("medicalDate").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject r : page(found, p, 10)) {
            out.add(listItem(r));
        }
        return out;
    }

    /** A row of the record lists (fields of the app's MedicalResultList and MedicalSecondResultList). */
    private JsonObject listItem(JsonObject r) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"recordId", "medicalDate", "medicalTypeName", "reportStatus",
                "processStatus", "shareId", "medicalConclusion", "medicalIsRead", "medicalIsUsed", "patientId"}) {
            o.add(key, r.get(key));
        }
        o.addProperty("medicalCover", s.cover(r));
        o.addProperty("type", str(r, "medicalType"));
        o.addProperty("Type", str(r, "medicalType"));
        JsonObject patient = s.patients.get(str(r, "patientId"));
        o.addProperty("patientName", str(patient, "name"));
        o.addProperty("patientAvatar", str(patient, "avatar"));
        o.addProperty("patientAge", str(patient, "age"));
        o.addProperty("patientSex", sex(patient));
        return o;
    }

    private JsonElement deleteMedical(Map<String, String> p) {
        JsonObject r = record(need(p, "recordId"));
        String userId = given(p, "userId");
        if (userId != null && !str(r, "doctorId").equals(userId)) {
            throw new Fail(NOT_YOURS);
        }
        s.records.remove(str(r, "recordId"));
        s.experts.remove(str(r, "recordId"));
        return null;
    }

    private JsonElement medicalDetail(Map<String, String> p) throws IOException {
        JsonObject r = record(need(p, "recordId"));
        String userId = given(p, "userId");
        if (userId != null && !s.canSee(userId, r)) {
            throw new Fail(NOT_YOURS);
        }
        s.fillScan(r);
        r.addProperty("medicalIsRead", "1");
        JsonObject patient = s.patients.get(str(r, "patientId"));
        JsonObject o = new JsonObject();
        o.addProperty("recordId", str(r, "recordId"));
        o.addProperty("patientName", str(patient, "name"));
        o.addProperty("patientAge", str(patient, "age"));
        o.addProperty("patientSex", sex(patient));
        for (String key : new String[] {"hospitalName", "departmentName", "doctorName", "medicalConclusion",
                "medicalPictures", "assignee", "medicalKey", "shareId", "patientNo", "admissionNo", "recordNo"}) {
            o.addProperty(key, str(r, key));
        }
        for (String key : new String[] {"medicalDate", "reportStatus", "isEnterprise", "isBase", "processStatus"}) {
            o.add(key, r.get(key));
        }
        o.add("otherInfo", r.getAsJsonArray("otherInfo").deepCopy());
        return o;
    }

    /** The states of a doctor's records (or of the records named in recordIds). */
    private JsonElement getStatus(Map<String, String> p) {
        String doctorId = given(p, "doctorId");
        String ids = given(p, "recordIds");
        List<String> wanted = ids == null ? null : Arrays.asList(ids.split(","));
        JsonArray out = new JsonArray();
        for (JsonObject r : s.records.values()) {
            if ((doctorId == null || str(r, "doctorId").equals(doctorId))
                    && (wanted == null || wanted.contains(str(r, "recordId")))) {
                JsonObject o = new JsonObject();
                o.add("recordId", r.get("recordId"));
                o.add("processStatus", r.get("processStatus"));
                o.add("reportStatus", r.get("reportStatus"));
                out.add(o);
            }
        }
        return out;
    }

    private JsonElement getByTeleNo(Map<String, String> p) {
        String phone = need(p, "teleNo");
        for (JsonObject patient : s.patients.values()) {
            if (str(patient, "teleNo").equals(phone)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(patient, "id"));
                o.addProperty("name", str(patient, "name"));
                o.addProperty("sex", sex(patient));
                o.addProperty("age", str(patient, "age"));
                return o;
            }
        }
        return null; // not known: code 0 and no object
    }

    /** Creates a record (and its patient when no patientId comes); returns the new record id. */
    private JsonElement addByDoctor(Map<String, String> p) throws IOException {
        JsonObject d = doctor(need(p, "doctorId"));
        JsonObject patient;
        String patientId = given(p, "patientId");
        if (patientId != null) {
            patient = s.patients.get(patientId);
            if (patient == null) {
                throw new Fail(UNKNOWN_PATIENT);
            }
        } else {
            patient = new JsonObject();
            patient.addProperty("id", StubServer.newId(s.patients));
            patient.addProperty("name", p.getOrDefault("patientName", ""));
            patient.addProperty("sex", p.getOrDefault("patientSex", "0"));
            patient.addProperty("age", p.getOrDefault("patientAge", ""));
            patient.addProperty("teleNo", p.getOrDefault("patientTeleno", ""));
            patient.addProperty("avatar", "");
            s.patients.put(str(patient, "id"), patient);
        }
        String typeId = p.getOrDefault("medicalType", "");
        String typeName = "";
        for (JsonObject t : s.checkTypes) {
            if (str(t, "id").equals(typeId)) {
                typeName = str(t, "name");
            }
        }
        boolean enterprise = str(d, "isEnterprise").equals("1");
        JsonObject h = s.hospitals.get(str(d, enterprise ? "eHospitalId" : "hospId"));
        String createType = p.getOrDefault("createType", "0");
        boolean scanned = createType.equals("1");

        JsonObject r = new JsonObject();
        String id = StubServer.newId(s.records);
        r.addProperty("recordId", id);
        r.addProperty("doctorId", str(d, "id"));
        r.addProperty("assignee", str(d, "id"));
        r.addProperty("patientId", str(patient, "id"));
        r.addProperty("medicalType", typeId);
        r.addProperty("medicalTypeName", typeName);
        r.addProperty("medicalDate", System.currentTimeMillis());
        for (String key : new String[] {"medicalConclusion", "medicalPictures", "patientNo", "admissionNo",
                "recordNo", "pathMark", "scanRate", "photoCount", "hdCount", "configInfo"}) {
            r.addProperty(key, p.getOrDefault(key, ""));
        }
        r.addProperty("reportStatus", 0);
        r.addProperty("processStatus", 0);
        r.addProperty("isEnterprise", h == null ? 0 : h.get("isEnterprise").getAsInt());
        r.addProperty("isBase", h == null ? 0 : h.get("isBase").getAsInt());
        r.addProperty("hospitalName", str(d, enterprise ? "eHospitalName" : "hospName"));
        r.addProperty("departmentName", str(d, "depName"));
        r.addProperty("doctorName", str(d, "name"));
        r.addProperty("medicalKey", String.format("%08x", random.nextInt()));
        r.addProperty("shareId", newShareId());
        r.addProperty("createType", createType);
        r.addProperty("clientType", p.getOrDefault("clientType", ""));
        r.addProperty("medicalIsRead", "0");
        r.addProperty("medicalIsUsed", "0");

        JsonArray rows = new JsonArray();
        rows.add(row(1, "检查类型", "medical_type", typeName));
        if (scanned) {
            rows.add(row(1, "扫描倍率", "scan_rate", p.getOrDefault("scanRate", "") + "x"));
            rows.add(row(1, "扫描张数", "photo_count", p.getOrDefault("photoCount", "")));
            rows.add(row(1, "高清张数", "hd_count", p.getOrDefault("hdCount", "")));
        }
        JsonObject given = new JsonObject();
        try {
            given = new JsonParser().parse(p.getOrDefault("otherInfo", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            // not a JSON object: no extra rows
        }
        boolean combineRow = false;
        for (Map.Entry<String, JsonElement> e : given.entrySet()) {
            String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            String label = IMAGE_ROWS.get(e.getKey());
            if (label == null) {
                rows.add(row(1, e.getKey(), e.getKey(), value));
            } else if (!value.isEmpty() || scanned) {
                rows.add(row(4, label, e.getKey(), value));
                combineRow |= e.getKey().equals("path_combine");
            }
        }
        if (scanned) {
            if (!combineRow) {
                rows.add(row(4, "全景图", "path_combine", ""));
            }
            rows.add(row(4, "高清图", "hd_pictures", ""));
        }
        r.add("otherInfo", rows);
        s.records.put(id, r);
        s.fillScan(r);
        return new JsonPrimitive(id);
    }

    private String newShareId() {
        int max = 5000;
        for (JsonObject r : s.records.values()) {
            max = Math.max(max, num(str(r, "shareId")));
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject row(int type, String nameC, String nameE, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("attrType", type);
        o.addProperty("attrNameC", nameC);
        o.addProperty("attrNameE", nameE);
        o.addProperty("attrValue", value);
        return o;
    }

    // ---- experts ----

    private JsonElement selectDoctors(Map<String, String> p) {
        String recordId = given(p, "recordId");
        List<String> chosen = new ArrayList<>();
        if (recordId != null) {
            record(recordId);
            chosen = s.experts.getOrDefault(recordId, chosen);
        }
        String me = p.getOrDefault("doctorId", "");
        JsonArray out = new JsonArray();
        for (JsonObject g : s.groups) {
            JsonArray list = new JsonArray();
            for (JsonElement idE : g.getAsJsonArray("doctorIds")) {
                JsonObject d = s.doctors.get(idE.getAsString());
                if (d == null || str(d, "id").equals(me)) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("doctorId", str(d, "id"));
                o.addProperty("doctorName", str(d, "name"));
                o.addProperty("doctorAvatar", str(d, "avatar"));
                o.addProperty("isCheck", String.valueOf(chosen.contains(str(d, "id"))));
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("groupName", str(g, "groupName"));
            o.addProperty("hospitalName", str(g, "hospitalName"));
            o.add("doctorList", list);
            out.add(o);
        }
        return out;
    }

    /** Sends the record to the chosen doctors: they become its assignees and it waits for them (processStatus 3). */
    private JsonElement chooseDoctors2Report(Map<String, String> p) {
        JsonObject r = record(need(p, "recordId"));
        List<String> ids = new ArrayList<>();
        for (String id : need(p, "doctorIds").split(",")) {
            doctor(id.trim());
            ids.add(id.trim());
        }
        s.experts.put(str(r, "recordId"), ids);
        r.addProperty("assignee", String.join(",", ids));
        r.addProperty("processStatus", 3);
        return null;
    }

    // ---- files ----

    /** upload / medicalUpload: stores part "upload" under its fileType; the stored path comes back
     *  (for fileType=pathology that path is the configInfo the new record carries). */
    private JsonElement upload(Map<String, String> p, Map<String, Multipart.Part> parts) throws IOException {
        Multipart.Part part = parts.get("upload");
        if (part == null) {
            throw new Fail(NO_FILE);
        }
        return new JsonPrimitive(s.storeFile(p.getOrDefault("fileType", "file"), part.fileName, part.bytes));
    }

    /** uploadPathImg (a scan tile) and uploadPathDetailImg (a single shot), kept with their query values. */
    private JsonElement scanUpload(Map<String, String> p, Map<String, Multipart.Part> parts, String kind)
            throws IOException {
        Multipart.Part part = parts.get("upload");
        if (part == null) {
            throw new Fail(NO_FILE);
        }
        String stored = s.storeFile(kind, part.fileName, part.bytes);
        JsonObject img = new JsonObject();
        img.addProperty("kind", kind);
        for (String key : new String[] {"pathologyMark", "doctorId", "imageMd5", "imageIndex", "isFinished",
                "scanRate"}) {
            if (p.containsKey(key)) {
                img.addProperty(key, p.get(key));
            }
        }
        img.addProperty("path", stored);
        s.scanImages.add(img);
        return new JsonPrimitive(stored);
    }

    // ---- hospitals ----

    /** getByCityCode / getByCityHospName: a city's hospitals (name containing hospName), by orderNo, paged. */
    private JsonElement hospitals(Map<String, String> p) {
        String city = need(p, "cityCode");
        String part = p.getOrDefault("hospName", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : s.hospitals.values()) {
            if (str(h, "cityCode").equals(city) && str(h, "hospitalName").contains(part)) {
                found.add(h);
            }
        }
        found.sort((a, b) -> Integer.compare(a.get("orderNo").getAsInt(), b.get("orderNo").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject h : page(found, p, 20)) {
            JsonObject o = new JsonObject();
            o.add("hospitalId", h.get("hospitalId"));
            o.add("hospitalName", h.get("hospitalName"));
            o.add("orderNo", h.get("orderNo"));
            o.add("cityCode", h.get("cityCode"));
            out.add(o);
        }
        return out;
    }

    /** Adds a hospital to a city (an existing one of that name is reused); returns its id. */
    private JsonElement addHospital(Map<String, String> p) {
        String name = need(p, "name");
        String city = given(p, "cityCode");
        if (city == null) {
            city = need(p, "cityId");
        }
        for (JsonObject h : s.hospitals.values()) {
            if (str(h, "cityCode").equals(city) && str(h, "hospitalName").equals(name)) {
                return h.get("hospitalId");
            }
        }
        String id = StubServer.newId(s.hospitals);
        JsonObject h = new JsonObject();
        h.addProperty("hospitalId", id);
        h.addProperty("hospitalName", name);
        h.addProperty("cityCode", city);
        h.addProperty("orderNo", 40000);
        h.addProperty("isEnterprise", 0);
        h.addProperty("isBase", 0);
        h.addProperty("type", p.getOrDefault("type", "0"));
        s.hospitals.put(id, h);
        return new JsonPrimitive(id);
    }

    // ---- ads ----

    private JsonElement ads(Map<String, String> p) {
        String type = given(p, "type");
        JsonArray out = new JsonArray();
        for (JsonObject ad : s.ads.values()) {
            if (type == null || str(ad, "adType").equals(type)) {
                out.add(adItem(ad));
            }
        }
        return out;
    }

    /** Counts an opening of the ad and returns it (its adUrl is where it leads). */
    private JsonElement openAd(Map<String, String> p) {
        JsonObject ad = s.ads.get(need(p, "adId"));
        if (ad == null) {
            throw new Fail(UNKNOWN_AD);
        }
        ad.addProperty("openCount", num(str(ad, "openCount")) + 1);
        return adItem(ad);
    }

    private JsonObject adItem(JsonObject ad) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"adId", "adType", "adName", "adPicture", "adUrl"}) {
            o.addProperty(key, str(ad, key));
        }
        if (!str(o, "adUrl").startsWith("http")) {
            o.addProperty("adUrl", s.base() + str(o, "adUrl"));
        }
        return o;
    }

    // ---- helpers ----

    /** A parameter that must be there and not empty. */
    private static String need(Map<String, String> p, String key) {
        String v = given(p, key);
        if (v == null) {
            throw new Fail(MISSING_PARAMETER);
        }
        return v;
    }

    /** A parameter's value, or null when it is absent, empty or "null". */
    private static String given(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    private JsonObject doctor(String id) {
        JsonObject d = s.doctors.get(id);
        if (d == null) {
            throw new Fail(UNKNOWN_DOCTOR);
        }
        return d;
    }

    private JsonObject record(String id) {
        JsonObject r = s.records.get(id);
        if (r == null) {
            throw new Fail(UNKNOWN_RECORD);
        }
        return r;
    }

    private static String sex(JsonObject patient) {
        return patient == null || str(patient, "sex").isEmpty() ? "0" : str(patient, "sex");
    }

    /** Page pgIndex (0-based) of pgCnt items; an empty list past the end. */
    private static List<JsonObject> page(List<JsonObject> all, Map<String, String> p, int defaultCount) {
        int index = Math.max(0, num(p.getOrDefault("pgIndex", "0")));
        int count = num(p.getOrDefault("pgCnt", String.valueOf(defaultCount)));
        if (count <= 0) {
            count = defaultCount;
        }
        int from = Math.min(all.size(), index * count);
        return all.subList(from, Math.min(all.size(), from + count));
    }

    private static List<JsonObject> copies(List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) {
            out.add(o.deepCopy());
        }
        return out;
    }
}
