#!/usr/bin/env python3
"""Stand-in for the APM back end, for trying the Monitoring Gaps service here; it is not the real server.

It serves HTTPS on the port given on the command line and answers from an inventory file (inventory.json
beside it, or the second argument): vertices (id, externalId, layer, attributes) and agent metrics
(agent name -> metric name -> value).

  POST /{tenantId}/tas/graph/query   evaluates the graph query filter and universe over the vertices
  PUT  /{tenantId}/tas/vertex/custom sets the given attributes on the named vertices
  POST /metrics/queryMetric          evaluates the source and attribute specifiers over the agent metrics
  POST /jarvis/v2/ingestion          keeps the documents (GET returns the kept ones)

On first start it makes a self-signed certificate for localhost in tls/ beside it, and tls/truststore.p12
(password changeit) for the service's -Djavax.net.ssl.trustStore.
Usage: python3 apm_stub.py PORT [INVENTORY]
"""
import json
import os
import re
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "tls")
TRUSTSTORE_PASSWORD = "changeit"
DOMAIN_PREFIX = "SuperDomain|"


def make_certificate():
    key, cert = os.path.join(TLS, "localhost.key"), os.path.join(TLS, "localhost.crt")
    truststore = os.path.join(TLS, "truststore.p12")
    if not os.path.exists(truststore):
        os.makedirs(TLS, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "localhost", "-file", cert,
                        "-keystore", truststore, "-storetype", "PKCS12", "-storepass", TRUSTSTORE_PASSWORD],
                       check=True, capture_output=True)
    return key, cert


def attribute_holds(vertex, expression):
    actual = vertex["attributes"].get(expression["name"])
    return any(actual is not None if value is None else actual == value for value in expression.get("values") or [])


def matching_vertices(vertices, tas_filter):
    """The vertices that a TAS filter takes."""
    if tas_filter is None:
        return list(vertices)
    op = tas_filter["op"]
    if op == "TAKE_VERTICES":
        return matching_vertices(vertices, tas_filter["input"])
    if op == "AND":
        for part in tas_filter["input"]:
            vertices = matching_vertices(vertices, part)
        return vertices
    if op == "LAYER":
        return [v for v in vertices if tas_filter["value"] in ("ANY", v["layer"])]
    if op == "ATTRIBUTE":
        return [v for v in vertices if all(attribute_holds(v, e) for e in tas_filter.get("expressions") or [])]
    raise ValueError("unknown filter op " + op)


def names_match(specifier, name):
    if specifier["op"] == "EXACT":
        return name in specifier["names"]
    return re.fullmatch(specifier["pattern"], name) is not None


class Handler(BaseHTTPRequestHandler):
    inventory = None
    ingested = []

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")

    def answer(self, payload, status=200):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.endswith("/tas/graph/query"):
            query = self.body()
            found = matching_vertices(matching_vertices(self.inventory["vertices"], query.get("universe")),
                                      query.get("filter"))
            self.answer({"vertices": [{"id": v["id"], "externalId": v["externalId"], "attributes": v["attributes"]}
                                      for v in found]})
        elif self.path == "/metrics/queryMetric":
            query = self.body()
            spec, period = query["querySpecifier"], query.get("queryRange", {})
            end, frequency = period.get("endTime", 0), period.get("frequency", 15)
            row = lambda value: [end - frequency, end, frequency, 1, value]
            metrics = [{"source": DOMAIN_PREFIX + agent, "attribute": name, "values": [row(value)]}
                       for agent, values in self.inventory["metrics"].items()
                       if names_match(spec["sourceNameSpecifier"], DOMAIN_PREFIX + agent)
                       for name, value in values.items() if names_match(spec["attributeNameSpecifier"], name)]
            self.answer({"metrics": metrics})
        elif self.path == "/jarvis/v2/ingestion":
            documents = self.body()["documents"]
            self.ingested.extend(documents)
            print("INGESTION " + json.dumps(documents), flush=True)
            self.answer({"status": "ok"})
        else:
            self.answer({"error": "not found"}, 404)

    def do_PUT(self):
        if self.path.endswith("/tas/vertex/custom"):
            changes = self.body()["vertices"]
            by_id = {v["id"]: v for v in self.inventory["vertices"]}
            for change in changes:
                if change["id"] in by_id:
                    by_id[change["id"]]["attributes"].update(change["attributes"])
            print("VERTEX PUT " + json.dumps(changes), flush=True)
            self.answer({"vertices": changes})
        else:
            self.answer({"error": "not found"}, 404)

    def do_GET(self):
        if self.path == "/jarvis/v2/ingestion":
            self.answer({"documents": self.ingested})
        else:
            self.answer({"error": "not found"}, 404)

    def log_message(self, format, *args):
        pass


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: apm_stub.py PORT [INVENTORY]")
    with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "inventory.json")) as f:
        Handler.inventory = json.load(f)
    key, cert = make_certificate()
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("APM stand-in serving https://localhost:%s (truststore %s)" % (sys.argv[1], os.path.join(TLS, "truststore.p12")),
          flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
