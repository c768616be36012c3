#!/usr/bin/env python3
"""Stand-in for the payment gateway that SmsGatewayClient posts to, for runs and tests on this
machine, which cannot reach the real one:

    python3 stubs/gateway.py PORT KEY

It serves the client's two POST paths on 127.0.0.1:PORT. A request whose x-winpay-sms-key header
is not KEY gets 401. The payment path records the payment (message, sender, deviceId,
receivedAt), prints it as one JSON line and answers 201. The statuses path answers, for each of
the providerReferences asked, SUCCESS when a recorded message holds it and PENDING otherwise.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAYMENT_PATH = "/api/v1/integrations/sms-gateway/payment"
STATUS_PATH = PAYMENT_PATH + "/statuses"
payments = []


class Gateway(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        if self.headers.get("x-winpay-sms-key") != KEY:
            return self.answer(401, {"error": "UNAUTHORIZED"})
        if self.path == PAYMENT_PATH:
            payment = {field: body.get(field) for field in ("message", "sender", "deviceId", "receivedAt")}
            payments.append(payment)
            print(json.dumps(payment), flush=True)
            return self.answer(201, {"received": True})
        if self.path == STATUS_PATH:
            statuses = [
                {
                    "providerReference": reference,
                    "state": "SUCCESS" if any(reference in (p["message"] or "") for p in payments) else "PENDING",
                }
                for reference in body.get("providerReferences", [])
            ]
            return self.answer(200, {"statuses": statuses})
        self.answer(404, {"error": "NOT_FOUND"})

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("gateway: " + format % args + "\n")


if __name__ == "__main__":
    PORT, KEY = int(sys.argv[1]), sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Gateway)
    print(f"gateway listening on 127.0.0.1:{PORT}", flush=True)
    server.serve_forever()
