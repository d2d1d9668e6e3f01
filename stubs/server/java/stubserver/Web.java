// Stand-in of mirrorScope's backend: file download and the plain HTML pages behind shareDoctorWeb (login, reports, combined picture).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import static stubserver.StubServer.str;

final class Web {

    private final StubServer s;

    Web(StubServer s) {
        this.s = s;
    }

    /** GET file/download?path=<stored path>: the uploaded file or seed picture. */
    StubServer.Reply download(Map<String, String> p) throws IOException {
        String path = p.getOrDefault("path", "");
        Path f = path.isEmpty() ? null : s.fileOf(path);
        if (f == null) {
            return new StubServer.Reply(404, "text/plain; charset=utf-8", "no file: " + path);
        }
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new StubServer.Reply(200, type, Files.readAllBytes(f));
    }

    /** GET web/<name>: login?userId&key&url=<page>, seadragon<shareId>, ad<adId>. */
    StubServer.Reply page(String name, Map<String, String> p) throws IOException {
        if (name.equals("login")) {
            return login(p);
        }
        if (name.startsWith("seadragon")) {
            return seadragon(name.substring(9));
        }
        if (name.startsWith("ad")) {
            JsonObject ad = s.ads.get(name.substring(2));
            if (ad != null) {
                return html(200, str(ad, "adName"), "<img src=\"/file/download?path=" + str(ad, "adPicture")
                        + "\" style=\"width:100%\"><p>" + esc(str(ad, "adName")) + "</p>");
            }
        }
        return html(404, "页面不存在", "<p>页面不存在</p>");
    }

    /** Checks the doctor's phone and password hash, then shows the page named by url (which carries its own query). */
    private StubServer.Reply login(Map<String, String> p) throws IOException {
        JsonObject d = s.doctorByPhone(p.getOrDefault("userId", ""));
        if (d == null || !str(d, "password").equalsIgnoreCase(p.getOrDefault("key", ""))) {
            return html(403, "登录失败", "<p>账号或密码错误</p>");
        }
        String url = p.getOrDefault("url", "");
        Map<String, String> query = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            StubServer.parseQuery(url.substring(q + 1), query);
            url = url.substring(0, q);
        }
        boolean create = url.startsWith("report_create_");
        if (!create && !url.startsWith("report_view_")) {
            return html(404, "页面不存在", "<p>页面不存在</p>");
        }
        JsonObject r = s.recordByKey(url.substring(create ? 14 : 12));
        if (r == null) {
            return html(404, "病历不存在", "<p>病历不存在</p>");
        }
        if (!s.canSee(str(d, "id"), r)) {
            return html(403, "无权查看", "<p>无权查看该病历</p>");
        }
        if (create) {
            String images = query.getOrDefault("images", "");
            String left = query.getOrDefault("left", "");
            String right = query.getOrDefault("right", "");
            if (images.isEmpty() && left.isEmpty() && right.isEmpty()) {
                return html(400, "出报告", "<p>请至少选择一个图像</p>");
            }
            JsonObject report = new JsonObject();
            report.addProperty("images", images);
            report.addProperty("left", left);
            report.addProperty("right", right);
            report.addProperty("doctorId", str(d, "id"));
            report.addProperty("time", System.currentTimeMillis());
            r.add("report", report);
            r.addProperty("reportStatus", 1);
            r.addProperty("processStatus", 5);
        }
        return report(r, create);
    }

    private StubServer.Reply report(JsonObject r, boolean created) {
        JsonObject patient = s.patients.get(str(r, "patientId"));
        StringBuilder b = new StringBuilder();
        if (created) {
            b.append("<p><b>报告已生成</b></p>");
        }
        b.append("<p>患者：").append(esc(str(patient, "name"))).append(' ')
                .append("1".equals(str(patient, "sex")) ? "女" : "男").append(' ')
                .append(esc(str(patient, "age"))).append("</p>");
        b.append("<p>检查类型：").append(esc(str(r, "medicalTypeName"))).append("</p>");
        b.append("<p>").append(esc(str(r, "hospitalName"))).append(' ').append(esc(str(r, "departmentName")))
                .append(' ').append(esc(str(r, "doctorName"))).append("</p>");
        b.append("<p>检查时间：").append(date(r.get("medicalDate").getAsLong())).append("</p>");
        b.append("<p>临床诊断：").append(esc(str(r, "medicalConclusion"))).append("</p>");
        JsonObject report = r.has("report") ? r.getAsJsonObject("report") : null;
        if (report == null) {
            b.append("<p>尚未出报告</p>");
        } else {
            b.append("<p>报告时间：").append(date(report.get("time").getAsLong())).append("</p>");
            images(b, "图像", str(report, "images"));
            images(b, "左眼", str(report, "left"));
            images(b, "右眼", str(report, "right"));
        }
        return html(200, "诊断报告", b.toString());
    }

    /** The record's combined picture (its path_combine row), else its first picture. */
    private StubServer.Reply seadragon(String shareId) throws IOException {
        for (JsonObject r : s.records.values()) {
            if (str(r, "shareId").equals(shareId)) {
                s.fillScan(r);
                String picture = "";
                for (JsonElement e : r.getAsJsonArray("otherInfo")) {
                    if (str(e.getAsJsonObject(), "attrNameE").equals("path_combine")) {
                        picture = str(e.getAsJsonObject(), "attrValue");
                    }
                }
                if (picture.isEmpty()) {
                    picture = s.cover(r);
                }
                StringBuilder b = new StringBuilder();
                if (picture.isEmpty()) {
                    b.append("<p>暂无图像</p>");
                } else {
                    images(b, "全景图", picture);
                }
                return html(200, "图片浏览", b.toString());
            }
        }
        return html(404, "病历不存在", "<p>病历不存在</p>");
    }

    private static void images(StringBuilder b, String title, String paths) {
        if (paths.isEmpty()) {
            return;
        }
        b.append("<h3>").append(title).append("</h3>");
        for (String path : paths.split(",")) {
            b.append("<img src=\"/file/download?path=").append(esc(path)).append("\" style=\"max-width:100%\">");
        }
    }

    private static StubServer.Reply html(int status, String title, String body) {
        return new StubServer.Reply(status, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                        + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(ms));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
