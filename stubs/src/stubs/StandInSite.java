package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the school-board site www.dljyw.com, which can't be reached here. It listens on
 * 127.0.0.1:80 (stubs/hosts points the site's names there) and answers GET /list.php?fid=N with a
 * list page rendered from the data file N.txt in its folder, one entry a line: id,date,title. The
 * file is read on each request; a fid without a file gets 404.
 */
public class StandInSite {
    private static HttpServer server;
    private static Path folder;

    /** Starts the site once per class loader; later calls only point it at another folder. */
    public static synchronized void serve(Path dataFolder) throws IOException {
        folder = dataFolder;
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/list.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String fid = query == null ? "" : query.replace("fid=", "");
            Path data = folder.resolve(fid + ".txt");
            byte[] body;
            if (Files.isRegularFile(data)) {
                body = page(fid, Files.readString(data)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = "Not Found".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Three ty_right_lb2 cells an entry: a bullet, the linked title and the date. */
    private static String page(String fid, String data) {
        StringBuilder rows = new StringBuilder();
        for (String line : data.split("\n")) {
            String[] entry = line.trim().split(",", 3);
            if (entry.length < 3)
                continue;
            rows.append("<tr><td class=\"ty_right_lb2\">·</td>\n")
                    .append("<td class=\"ty_right_lb2\"><a href=\"show.php?fid=").append(fid)
                    .append("&amp;id=").append(entry[0]).append("\" target=\"_blank\">")
                    .append(entry[2]).append("</a></td>\n")
                    .append("<td class=\"ty_right_lb2\"> ").append(entry[1]).append(" </td></tr>\n");
        }
        return "<html><head><meta charset=\"utf-8\"><title>大理教育网</title></head>\n<body><table>\n"
                + rows + "</table></body></html>\n";
    }
}
