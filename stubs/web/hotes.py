#!/usr/bin/env python3
"""Stand-in for the two web hosts the app names (update site and artist search), in one HTTPS process.

- depot-dalrilio.example: GET /dalrilio/telecharger/version.json (any query) announces one package
  file taken from a folder; its sha256 and size are computed at start. The package itself is served
  at the announced url. No redirects.
- musicbrainz.org: GET /ws/2/artist/?query=artist:"X"&limit=N&fmt=json searches a small JSON file
  of artists ([{"name": .., "tags": [{"name": .., "count": ..}]}]) by case-insensitive name.

The Host header picks the site. At first start a test certificate covering both names is made with
openssl in the state folder, with a PKCS12 trust store (keytool) and a JVM hosts file, so a JVM
reaches this process with -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore; the app's addresses
are not changed. Python 3 standard library only.
"""
import argparse, hashlib, json, os, re, shutil, socket, ssl, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DEPOT = "depot-dalrilio.example"
MB = "musicbrainz.org"
CHEMIN = "/dalrilio/telecharger/"


def preparer_etat(etat, adresse, mdp):
    """Certificate, key, trust store and hosts file in the state folder; made once, reused after."""
    os.makedirs(etat, exist_ok=True)
    cert, cle, magasin, hosts = (os.path.join(etat, n) for n in ("cert.pem", "key.pem", "truststore.p12", "hosts"))
    if not (os.path.exists(cert) and os.path.exists(cle)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", cle, "-out", cert, "-subj", "/CN=" + DEPOT,
                        "-addext", f"subjectAltName=DNS:{DEPOT},DNS:{MB}"], check=True, capture_output=True)
        if os.path.exists(magasin):
            os.remove(magasin)
    if not os.path.exists(magasin):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "hotes-dalrilio", "-file", cert,
                        "-keystore", magasin, "-storetype", "PKCS12", "-storepass", mdp], check=True, capture_output=True)
    # With jdk.net.hosts.file the JVM resolves only the names in this file, so localhost and this
    # machine's name are listed too.
    with open(hosts, "w") as f:
        f.write(f"{adresse} {DEPOT} {MB}\n127.0.0.1 localhost {socket.gethostname()}\n")
    return cert, cle, magasin, hosts


def choisir_paquet(dossier, nom):
    """The package named by --apk, or else the single .apk in the folder."""
    if not nom:
        apks = sorted(n for n in os.listdir(dossier) if n.endswith(".apk"))
        if len(apks) != 1:
            sys.exit(f"{dossier}: expected exactly one .apk (found {len(apks)}); name one with --apk")
        nom = apks[0]
    chemin = os.path.join(dossier, nom)
    h = hashlib.sha256()
    with open(chemin, "rb") as f:
        for bloc in iter(lambda: f.read(1 << 16), b""):
            h.update(bloc)
    return nom, chemin, h.hexdigest(), os.path.getsize(chemin)


class Gestion(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "hotes-stub"

    def repondre(self, code, corps, type_="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", type_)
        self.send_header("Content-Length", str(len(corps)))
        self.end_headers()
        self.wfile.write(corps)

    def json(self, code, obj):
        self.repondre(code, json.dumps(obj, ensure_ascii=False).encode())

    def do_GET(self):
        hote = (self.headers.get("Host") or "").split(":")[0].lower()
        u = urlsplit(self.path)
        if hote == DEPOT:
            self.depot(u.path)
        elif hote == MB and u.path in ("/ws/2/artist/", "/ws/2/artist"):
            self.musicbrainz(parse_qs(u.query))
        else:
            self.json(404, {"error": "not found"})

    def depot(self, chemin):
        s = self.server
        if chemin == CHEMIN + "version.json":
            self.json(200, {"versionCode": s.code, "versionName": s.nom_version,
                            "url": f"https://{DEPOT}{CHEMIN}{s.paquet}", "sha256": s.sha256,
                            "taille": s.taille, "notes": {"fr": s.notes_fr, "en": s.notes_en}})
        elif chemin == CHEMIN + s.paquet:
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(s.taille))
            self.end_headers()
            with open(s.chemin_paquet, "rb") as f:
                shutil.copyfileobj(f, self.wfile, 1 << 16)
        else:
            self.json(404, {"error": "not found"})

    def musicbrainz(self, q):
        requete = (q.get("query") or [""])[0]
        m = re.search(r'artist:\s*"([^"]*)"', requete) or re.search(r"artist:\s*(\S+)", requete)
        if not m:
            return self.json(400, {"error": "query must be artist:\"name\""})
        try:
            limite = max(1, min(100, int((q.get("limit") or ["25"])[0])))
        except ValueError:
            limite = 25
        cherche = m.group(1).strip().casefold()
        with open(self.server.artistes) as f:  # read per request so edits to the file apply at once
            trouves = [a for a in json.load(f) if str(a.get("name", "")).strip().casefold() == cherche]
        self.json(200, {"count": len(trouves), "offset": 0, "artists": trouves[:limite]})

    def log_message(self, fmt, *args):
        h = getattr(self, "headers", None)
        sys.stderr.write(f"{h.get('Host', '-') if h else '-'} {fmt % args}\n")


def main():
    ici = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="HTTPS stand-in for depot-dalrilio.example and musicbrainz.org")
    p.add_argument("--etat", required=True, help="state folder: cert, key, truststore.p12, hosts (not committed)")
    p.add_argument("--paquets", required=True, help="folder holding the package (.apk) to announce and serve")
    p.add_argument("--apk", help="file name of the package in --paquets (default: the only .apk there)")
    p.add_argument("--version-code", type=int, required=True)
    p.add_argument("--version-name", required=True)
    p.add_argument("--notes-fr", default="")
    p.add_argument("--notes-en", default="")
    p.add_argument("--artistes", default=os.path.join(ici, "musicbrainz.json"), help="JSON list of artists with tags")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--adresse", default="127.0.0.1")
    p.add_argument("--mdp", default="changeit", help="trust store password")
    a = p.parse_args()

    cert, cle, magasin, hosts = preparer_etat(os.path.abspath(a.etat), a.adresse, a.mdp)
    srv = ThreadingHTTPServer((a.adresse, a.port), Gestion)
    srv.paquet, srv.chemin_paquet, srv.sha256, srv.taille = choisir_paquet(a.paquets, a.apk)
    srv.code, srv.nom_version, srv.notes_fr, srv.notes_en = a.version_code, a.version_name, a.notes_fr, a.notes_en
    srv.artistes = os.path.abspath(a.artistes)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, cle)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)

    print(f"listening https://{a.adresse}:{a.port} for {DEPOT} and {MB}")
    print(f"package {srv.chemin_paquet} ({srv.taille} bytes, sha256 {srv.sha256}) as version {a.version_code} / {a.version_name}")
    print(f"certificate {cert}\ntruststore {magasin} (PKCS12, password {a.mdp})\nhosts {hosts}")
    print(f"JVM flags: -Djdk.net.hosts.file={hosts} -Djavax.net.ssl.trustStore={magasin} "
          f"-Djavax.net.ssl.trustStorePassword={a.mdp} -Djavax.net.ssl.trustStoreType=PKCS12", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
