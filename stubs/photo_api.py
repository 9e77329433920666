# Stand-in for the photo server, which can't be had here: python3 stubs/photo_api.py PORT DIR.
# Stores each posted photo in DIR under a name made of md, filter and gradus, and answers that name.
import email.parser, http.server, os, sys

class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers["Content-Length"]))
        msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        form = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in msg.get_payload()}
        name = "%s-%s-%s.jpg" % (form["md"].decode(), form["filter"].decode(), form["gradus"].decode())
        with open(os.path.join(sys.argv[2], name), "wb") as f:
            f.write(form["fileToUpload"])
        self.send_response(200)
        self.end_headers()
        self.wfile.write(name.encode())

http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
