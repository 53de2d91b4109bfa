#!/usr/bin/env python3
"""STAND-IN for the business system's DBC program, which can't be had here.

Started by the stand-in launch script in one of two forms:
  <dbc_client> <processName> <setsys=SYSTEM or ""> <dbcVersion>   LiveConnect data requests (CoreDBCProcess)
  <dbc_client> <terminalID>                                         Talkman voice-terminal requests (vocollect.DBCProcess)

Both first write OKTOGO. A data request is the request's JSON in UTF-8 ended by a carriage
return (long requests come in parts split by \\x08); the answer is
~S_RESPONSE{"response":"PASS","responseFor":<command>,"responseData":<the request>}~E_RESPONSE
followed by a line starting with two tabs. Files the server decoded (lcFileSpecs) are copied
into the DBC work folder (dbcdx.file.vol.wrk of DBCDX.CFG) and listed in
responseData.lcFilesToEncode, so the server sends them back.
A Talkman command ends with "!"; a prTaskLUT command gets one data row per parameter
(tab-separated: position and value), a prTaskORD command none; both end with the two-tab line.
The program ends when its input closes.
"""
import json
import os
import random
import shutil
import string
import sys

END_OF_SEGMENT = b"\t\t\n"


def read_until(stream, terminator):
    data = bytearray()
    while True:
        byte = stream.read(1)
        if not byte:
            return None
        if byte == terminator:
            return bytes(data)
        data += byte


def work_folder(setsys):
    path = "/ppro/wrk/"
    if os.path.exists("DBCDX.CFG"):
        with open("DBCDX.CFG", encoding="latin-1") as cfg:
            for line in cfg:
                key, _, value = line.partition("=")
                if key.strip() == "dbcdx.file.vol.wrk":
                    path = value.strip()
    if not path.endswith("/"):
        path += "/"
    if setsys:
        copies = "copies/" if os.path.isdir("/ppro/copies") else ""
        path = path.replace("/ppro/", "/ppro/" + copies + setsys + "/")
    return path


def copy_decoded_files(request, setsys):
    """Copies each decoded file into the work folder; returns the lcFilesToEncode entries."""
    folder = work_folder(setsys)
    os.makedirs(folder, exist_ok=True)
    entries = []
    for spec in request.get("lcFileSpecs", []):
        extension = os.path.splitext(spec["filename"])[1]
        name = "".join(random.choice(string.ascii_letters + string.digits) for _ in range(8)) + extension
        shutil.copyfile(spec["fullPath"], folder + name)
        entries.append({"tmpFilename": name})
    return entries


def serve_data_requests(setsys):
    stdin, stdout = sys.stdin.buffer, sys.stdout.buffer
    while True:
        raw = read_until(stdin, b"\r")
        if raw is None:
            return
        request = json.loads(raw.replace(b"\x08", b"").decode("utf-8"))
        data = dict(request)
        if "lcFileSpecs" in request:
            data["lcFilesToEncode"] = copy_decoded_files(request, setsys)
        reply = {"response": "PASS", "responseFor": request.get("command"), "responseData": data}
        stdout.write(b"~S_RESPONSE" + json.dumps(reply, ensure_ascii=False).encode("utf-8") + b"~E_RESPONSE\n" + END_OF_SEGMENT)
        stdout.flush()


def serve_talkman_requests():
    stdin, stdout = sys.stdin.buffer, sys.stdout.buffer
    while True:
        raw = read_until(stdin, b"!")
        if raw is None:
            return
        fields = raw.decode("latin-1").split(",")
        if fields[0].startswith("prTaskLUT"):
            for position, value in enumerate(fields[1:], start=1):
                stdout.write(("%d\t%s\n" % (position, value)).encode("latin-1"))
        stdout.write(END_OF_SEGMENT)
        stdout.flush()


def main():
    sys.stdout.buffer.write(b"OKTOGO")
    sys.stdout.buffer.flush()
    if len(sys.argv) > 3:
        setsys = sys.argv[3][len("setsys="):] if sys.argv[3].startswith("setsys=") else ""
        serve_data_requests(setsys)
    else:
        serve_talkman_requests()


if __name__ == "__main__":
    main()
