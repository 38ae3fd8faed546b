/*
 * Holds the fixed HTML of four pages and a generated zip that BackendServer serves for GETs under
 * /jkes/; html maps an exact relative path to one page string. Every page embeds the same script,
 * whose signed helper asks the bridge for the user ID, then for a signature over its timestamp and
 * nonce, and only then posts the JSON body with those as query parameters.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's web backend: its static files. The menu pages (MENU_URL), the
 * bind-student page (app2018/4/index.html), the profile page (app2018/5/index.html) and the
 * update package (app2018/update/app.apk). The pages call the app's bridge window.Android plainly;
 * signed requests use getUserId and RequestSignature, then POST to the verify URL. A file input's
 * accept type tells the app the crop it wants, as the app reads it: "image/WxH.ext" (a png type: none).
 */
final class Pages {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    private Pages() {
    }

    private static final String SCRIPT = "<script>\n"
            + "function show(t){document.getElementById('out').textContent=t;}\n"
            + "function val(id){return document.getElementById(id).value;}\n"
            + "function bridge(o){if(window.Android){Android.NativeMethod(JSON.stringify(o));}else{show('请在App中打开');}}\n"
            + "function signed(servlet,body,done){\n"
            + " var ts=''+Date.now(),nonce=''+Math.floor(Math.random()*1e9);\n"
            + " window.onUser=function(s){var uid=JSON.parse(s).UserId;\n"
            + "  window.onSign=function(s2){var sig=JSON.parse(s2).signature,x=new XMLHttpRequest();\n"
            + "   x.open('POST','../'+servlet+'?USER_ID='+encodeURIComponent(uid)+'&timestamp='+ts+'&nonce='+nonce+'&signature='+sig);\n"
            + "   x.setRequestHeader('Content-Type','application/json');\n"
            + "   x.onload=function(){var r=JSON.parse(x.responseText);show(r.status==1000?done:r.msg);};\n"
            + "   x.send(JSON.stringify(body));};\n"
            + "  bridge({FunctionName:'RequestSignature',callback:'onSign',timestamp:ts,nonce:nonce});};\n"
            + " bridge({FunctionName:'getUserId',callback:'onUser'});}\n"
            + "function onUserShown(s){show('用户ID: '+JSON.parse(s).UserId);}\n"
            + "function onWrite(ok){show(ok?'已写入手环':'写入失败，请先连接手环');}\n"
            + "</script>\n";

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title>" + SCRIPT + "</head>\n<body>\n<h3>" + title + "</h3>\n"
                + body + "\n<p id=\"out\"></p>\n</body></html>\n";
    }

    static final String MENU1 = page("资讯",
            "<p>每天步行一万步，保持健康。</p>\n"
                    + "<button onclick=\"bridge({FunctionName:'getUserId',callback:'onUserShown'})\">我的用户ID</button>\n"
                    + "<button onclick=\"bridge({FunctionName:'StartLoadAnimating'});"
                    + "setTimeout(function(){bridge({FunctionName:'StopLoadAnimating'});},1000)\">加载动画</button>\n"
                    + "<p>上传图片: <input type=\"file\" accept=\"image/300x300.jpg\"></p>\n"
                    + "<p><a href=\"../update/app.apk\" download>下载安装包</a></p>");

    static final String MENU2 = page("服务",
            "<p>校园健康服务。</p>\n"
                    + "<button onclick=\"Android.refresh()\">刷新</button>\n"
                    + "<button onclick=\"Android.back()\">后退</button>\n"
                    + "<p><a href=\"1.html\">资讯</a></p>");

    static final String BIND_STUDENT = page("绑定学生",
            "<p>学号 <input id=\"sid\"></p>\n<p>姓名 <input id=\"sname\"></p>\n"
                    + "<button onclick=\"signed('ServletAppUserData',{action:'setStudentID',StudentID:val('sid'),"
                    + "StudentName:val('sname')},'绑定成功')\">绑定</button>\n"
                    + "<button onclick=\"bridge({FunctionName:'WriteShouhuan',StudentID:val('sid'),"
                    + "StudentName:val('sname'),callback:'onWrite'})\">写入手环</button>\n"
                    + "<button onclick=\"bridge({FunctionName:'close'})\">返回</button>");

    static final String PROFILE = page("个人资料",
            "<p>身高(cm) <input id=\"height\"></p>\n<p>体重(kg) <input id=\"weight\"></p>\n"
                    + "<button onclick=\"signed('ServletAppUserData',{action:'updateUserBase',height:val('height'),"
                    + "weight:val('weight')},'保存成功')\">保存</button>\n"
                    + "<button onclick=\"bridge({FunctionName:'close'})\">返回</button>");

    /** A small zip: the update package's bytes (no real APK). */
    static byte[] defaultApk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("update package of the backend stand-in\n".getBytes(UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page at a path under /jkes/, or null. */
    static String html(String path) {
        if ("app2018/menu/1.html".equals(path)) return MENU1;
        if ("app2018/menu/2.html".equals(path)) return MENU2;
        if ("app2018/4/index.html".equals(path)) return BIND_STUDENT;
        if ("app2018/5/index.html".equals(path)) return PROFILE;
        // Any other path gives null, the update package's included, so BackendServer chooses
        // between the package bytes and a 404.
        return null;
    }
}
