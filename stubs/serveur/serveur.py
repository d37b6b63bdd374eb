#!/usr/bin/env python3
"""Stand-in "Dalrilio server" for the Dalrilio app (stubs/serveur, Python 3 stdlib only).

Written from the app's callers (Serveur.kt, Jumelage.kt, ConnexionServeur.kt, Marques.2.kt,
EtatMcp.kt, Apercus.kt): TLS 1.3 with its own self-signed certificate (made with `openssl`),
one JSON object per line. Pairing with a 6-digit code and HMAC proofs, token auth, then
the `svc` relay to one stand-in bridge process per service (stubs/pont/pont.py), `get`/`put`
files, `marques` storage with versions, `ping`, `apercu` (fetches the page, reads its meta
tags) and `mcp` (opens/closes a small HTTP listener).

    python3 serveur.py STATE_DIR [--hote 127.0.0.1] [--port 47800] [--services google,...]
                       [--pont PATH] [--ping 30] [--mcp-port 47810]
"""
import argparse, asyncio, base64, hashlib, hmac, html.parser, json, os, re, secrets, signal
import ssl, subprocess, sys, threading, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SERVICES = ["google", "messenger", "instagram", "whatsapp", "signal", "x", "telegram",
            "bluesky", "discord", "reddit", "linkedin"]          # Service.kt cle values
MORCEAU = 192 * 1024                      # raw bytes per `fichier` chunk (≈256 KiB in base64)
# marks that the app, in server mode, leaves to the server to hand to the bridges (Depot.kt:230-252)
REGLAGES = {"presence_en_ligne": ("presence", "DALRILIO_PRESENCE",
                                  ("messenger", "instagram", "whatsapp", "telegram", "discord")),
            "notes_contacts": ("notes_contacts", "DALRILIO_NOTES", ("instagram",)),
            "stories": ("stories", "DALRILIO_STORIES", ("instagram", "messenger"))}
SOUVENIRS = ("state", "account", "avatar_moi", "emoji", "api")   # replayed on auth / rejouer
UA = ("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) "
      "Chrome/131.0.0.0 Mobile Safari/537.36")


def lire_json(chemin, defaut):
    try:
        with open(chemin, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return defaut


def ecrire_json(chemin, v):
    tmp = chemin + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(v, f, ensure_ascii=False)
    os.replace(tmp, chemin)


def preuve(code, message):
    """hex HMAC-SHA256, key = the code in ASCII, message in UTF-8 (Serveur.kt hmac/hex)."""
    return hmac.new(code.encode("ascii"), message.encode("utf-8"), hashlib.sha256).hexdigest()


def code_verification(code, fp):
    """Jumelage.codeVerification: first 4 bytes of SHA-256, big-endian, mod 10^6, 6 digits."""
    d = hashlib.sha256(f"dalrilio/1/verification|{code}|{fp}".encode()).digest()
    return "%06d" % (int.from_bytes(d[:4], "big") % 1_000_000)


def certificat(etat):
    """Self-signed certificate made once with openssl; returns (cert, key, sha256 of DER)."""
    cert, cle = os.path.join(etat, "cert.pem"), os.path.join(etat, "cle.pem")
    if not (os.path.isfile(cert) and os.path.isfile(cle)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
                        "ec_paramgen_curve:prime256v1", "-nodes", "-keyout", cle, "-out", cert,
                        "-days", "3650", "-subj", "/CN=dalrilio-serveur"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        os.chmod(cle, 0o600)
    with open(cert) as f:
        der = ssl.PEM_cert_to_DER_cert(f.read())
    return cert, cle, hashlib.sha256(der).hexdigest()


class Meta(html.parser.HTMLParser):
    """Collects <meta property|name|itemprop content> (first wins) and the <title> text."""
    def __init__(self):
        super().__init__(convert_charrefs=True)
        self.meta, self.titre, self._dans_titre = {}, "", False

    def handle_starttag(self, tag, attrs):
        a = {k.lower(): (v or "") for k, v in attrs}
        if tag == "meta":
            cle = a.get("property") or a.get("name") or a.get("itemprop")
            val = a.get("content", "").strip()
            if cle and val:
                self.meta.setdefault(cle.strip().lower(), val)
        elif tag == "title" and not self.titre:
            self._dans_titre = True

    def handle_endtag(self, tag):
        if tag == "title":
            self._dans_titre = False

    def handle_data(self, data):
        if self._dans_titre:
            self.titre += data

    def premier(self, *cles):
        return next((self.meta[c] for c in cles if c in self.meta), "")


def couper(texte, n):
    t = " ".join(texte.split())
    return t if len(t) <= n else t[:n - 1].rstrip() + "\u2026"


def apercu_page(url, dossier):
    """Fetches the page (and its image, kept under `dossier`); blocking, run in a thread."""
    if urllib.parse.urlsplit(url).scheme not in ("http", "https"):
        raise ValueError("adresse non web")
    req = urllib.request.Request(url, headers={"User-Agent": UA, "Accept": "text/html,*/*"})
    with urllib.request.urlopen(req, timeout=6) as r:
        base = r.geturl()
        brut = r.read(1024 * 1024)
        jeu = r.headers.get_content_charset() or "utf-8"
    p = Meta()
    p.feed(brut.decode(jeu, errors="replace"))
    rep = {"title": couper(p.premier("og:title", "twitter:title") or p.titre, 300),
           "description": couper(p.premier("og:description", "twitter:description",
                                           "description"), 500),
           "site": couper(p.premier("og:site_name", "application-name") or
                          (urllib.parse.urlsplit(base).hostname or "").removeprefix("www."), 100)}
    if not rep["title"] and not rep["description"]:
        raise ValueError("page sans titre ni description")
    image = p.premier("og:image:secure_url", "og:image", "og:image:url", "twitter:image",
                      "twitter:image:src", "image")
    if image:
        iu = urllib.parse.urljoin(base, image)
        try:
            if urllib.parse.urlsplit(iu).scheme not in ("http", "https"):
                raise ValueError(iu)
            ireq = urllib.request.Request(iu, headers={"User-Agent": UA})
            with urllib.request.urlopen(ireq, timeout=4) as r:
                donnees = r.read(5 * 1024 * 1024)
                ext = {"image/png": "png", "image/gif": "gif", "image/webp": "webp"}.get(
                    r.headers.get_content_type(), "jpg")
            os.makedirs(dossier, exist_ok=True)
            chemin = os.path.join(dossier, hashlib.sha256(iu.encode()).hexdigest()[:32] + "." + ext)
            with open(chemin, "wb") as f:
                f.write(donnees)
            rep["image"] = chemin
        except Exception:
            pass                                   # the preview stands without its image
    return rep


class Mcp:
    """The MCP listener: a small HTTP server on (hote, port), bearer token, path /mcp."""
    def __init__(self, hote, port, fichier):
        self.hote, self.port, self.fichier = hote, port, fichier
        etat = lire_json(fichier, {})
        self.ouvert, self.jeton, self.envoi = etat.get("ouvert", False), etat.get("jeton", ""), etat.get("envoi", False)
        self.http, self.erreur = None, ""
        if self.ouvert:
            self.ecouter()

    def ecouter(self):
        mcp = self

        class Gestion(BaseHTTPRequestHandler):
            def log_message(self, *a):
                pass

            def repondre(self, code, corps=None):
                b = json.dumps(corps).encode() if corps is not None else b""
                self.send_response(code)
                self.send_header("Content-Type", "application/json")
                self.send_header("Content-Length", str(len(b)))
                self.end_headers()
                self.wfile.write(b)

            def do_POST(self):
                if self.path.split("?")[0] != "/mcp":
                    return self.repondre(404, {"error": "introuvable"})
                if not hmac.compare_digest(self.headers.get("Authorization", ""), "Bearer " + mcp.jeton):
                    return self.repondre(401, {"error": "jeton"})
                try:
                    req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                except ValueError:
                    return self.repondre(400, {"error": "json"})
                if "id" not in req:
                    return self.repondre(202)
                m, res = req.get("method"), None
                if m == "initialize":
                    res = {"protocolVersion": (req.get("params") or {}).get("protocolVersion", "2025-03-26"),
                           "capabilities": {"tools": {}},
                           "serverInfo": {"name": "dalrilio-serveur", "version": "1"}}
                elif m == "tools/list":
                    res = {"tools": []}
                elif m == "ping":
                    res = {}
                if res is None:
                    return self.repondre(200, {"jsonrpc": "2.0", "id": req["id"],
                                               "error": {"code": -32601, "message": "méthode inconnue"}})
                self.repondre(200, {"jsonrpc": "2.0", "id": req["id"], "result": res})

        try:
            self.http = ThreadingHTTPServer((self.hote, self.port), Gestion)
            self.http.daemon_threads = True
            threading.Thread(target=self.http.serve_forever, daemon=True).start()
            self.erreur = ""
        except OSError as e:
            self.http, self.erreur = None, f"port {self.port} : {e.strerror or e}"

    def fermer_ecoute(self):
        if self.http:
            h, self.http = self.http, None
            threading.Thread(target=lambda: (h.shutdown(), h.server_close()), daemon=True).start()

    def action(self, cmd):
        a = str(cmd.get("action", ""))
        if isinstance(cmd.get("envoi"), bool):
            self.envoi = cmd["envoi"]
        erreur = ""
        if a in ("open", "ouvrir"):
            self.ouvert = True
            self.jeton = self.jeton or secrets.token_urlsafe(24)
            if not self.http:
                self.ecouter()
        elif a == "regenerer":                    # Reglages.kt: a new token, the old one stops working
            self.jeton = secrets.token_urlsafe(24) if self.ouvert else ""
        elif a in ("close", "fermer"):
            self.ouvert, self.jeton, self.erreur = False, "", ""
            self.fermer_ecoute()
        elif a not in ("state", "etat", "status"):
            erreur = f"action inconnue : {a}"
        ecrire_json(self.fichier, {"ouvert": self.ouvert, "jeton": self.jeton, "envoi": self.envoi})
        rep = {"id": cmd.get("id"), "port": self.port, "ouvert": self.ouvert,
               "jeton": self.jeton if self.ouvert else "", "envoi": self.envoi, "chemin": "/mcp",
               "adresses": [self.hote], "ecoute": self.http is not None}
        if erreur or self.erreur:
            rep["erreur"] = erreur or self.erreur
        return rep


class Pont:
    """One stand-in bridge process for a service: JSON commands in, events out."""
    def __init__(self, serveur, svc):
        self.serveur, self.svc, self.proc, self.souvenirs = serveur, svc, None, {}

    async def demarrer(self):
        if self.proc and self.proc.returncode is None:
            return
        s = self.serveur
        env = dict(os.environ, DALRILIO_SERVICE=self.svc, DALRILIO_DATA=os.path.join(s.etat, "ponts"),
                   DALRILIO_MEDIA=os.path.join(s.etat, "media"))
        for cle, (_, var, _) in REGLAGES.items():
            if isinstance(s.marques.get(cle), bool):
                env[var] = "1" if s.marques[cle] else "0"
        os.makedirs(env["DALRILIO_DATA"], exist_ok=True)
        os.makedirs(env["DALRILIO_MEDIA"], exist_ok=True)
        self.proc = await asyncio.create_subprocess_exec(
            sys.executable, s.pont, stdin=asyncio.subprocess.PIPE, stdout=asyncio.subprocess.PIPE,
            env=env, limit=64 * 1024 * 1024)
        asyncio.create_task(self.lire(self.proc))

    async def lire(self, proc):
        while line := await proc.stdout.readline():
            try:
                ev = json.loads(line)
            except ValueError:
                continue
            if not isinstance(ev, dict) or "ev" not in ev:
                continue
            if ev["ev"] in SOUVENIRS:
                self.souvenirs[ev["ev"]] = ev
            await self.serveur.diffuser({"svc": self.svc, "ev": ev})
        await proc.wait()
        print(f"pont {self.svc} arrêté ({proc.returncode})", file=sys.stderr)
        if self.serveur.arret.is_set() or proc is not self.proc:
            return
        ev = {"ev": "state", "state": "reconnecting"}
        self.souvenirs["state"] = ev
        await self.serveur.diffuser({"svc": self.svc, "ev": ev})
        await asyncio.sleep(5)                    # relaunched while someone is connected
        if self.serveur.clients and not self.serveur.arret.is_set() and proc is self.proc:
            await self.demarrer()

    async def envoyer(self, cmd):
        await self.demarrer()
        try:
            self.proc.stdin.write((json.dumps(cmd, ensure_ascii=False) + "\n").encode())
            await self.proc.stdin.drain()
        except (ConnectionError, RuntimeError):
            pass

    async def arreter(self):
        if self.proc and self.proc.returncode is None:
            try:
                self.proc.stdin.write(b'{"cmd":"quit"}\n')
                self.proc.stdin.close()
                await asyncio.wait_for(self.proc.wait(), 3)
            except Exception:
                self.proc.kill()


class Client:
    """One TLS link: frames are written by a single task, in order."""
    def __init__(self, reader, writer):
        self.reader, self.writer, self.file = reader, writer, asyncio.Queue(256)
        self.auth, self.mort, self.depots = False, False, {}

    async def envoyer(self, obj):
        if not self.mort:
            await self.file.put((json.dumps(obj, ensure_ascii=False) + "\n").encode())

    async def ecrivain(self):
        try:
            while True:
                self.writer.write(await self.file.get())
                await self.writer.drain()
                self.file.task_done()
        except Exception:
            self.fermer()

    def fermer(self):
        self.mort = True                          # frees anyone waiting on a full queue
        while not self.file.empty():
            self.file.get_nowait()
            self.file.task_done()
        self.writer.close()


class Serveur:
    def __init__(self, a):
        self.etat = os.path.abspath(a.etat)
        os.makedirs(self.etat, exist_ok=True)
        self.a, self.pont = a, os.path.abspath(a.pont)
        self.services = [s for s in a.services.split(",") if s in SERVICES]
        self.cert, self.cle, self.fp = certificat(self.etat)
        self.code = "%06d" % secrets.randbelow(1_000_000)
        self.jetons = lire_json(os.path.join(self.etat, "jetons.json"), {})
        self.marques = lire_json(os.path.join(self.etat, "marques.json"), {"version": 0})
        self.mcp = Mcp(a.hote, a.mcp_port, os.path.join(self.etat, "mcp.json"))
        self.ponts = {s: Pont(self, s) for s in self.services}
        self.clients, self.arret = set(), asyncio.Event()

    async def diffuser(self, trame, sauf=None):
        for c in list(self.clients):
            if c is not sauf:
                await c.envoyer(trame)

    async def connexion(self, reader, writer):
        c = Client(reader, writer)
        ecrivain = asyncio.create_task(c.ecrivain())
        nonce = base64.b64encode(secrets.token_bytes(32)).decode()
        try:
            await c.envoyer({"dalrilio": "serveur", "nonce": nonce})
            while True:
                delai = max(120, 3 * self.a.ping) if c.auth else 60
                line = await asyncio.wait_for(reader.readline(), delai)
                if not line:
                    break
                try:
                    t = json.loads(line)
                except ValueError:
                    continue
                if not isinstance(t, dict):
                    continue
                if not c.auth:
                    if not await self.accueil(c, t, nonce):
                        break
                else:
                    await self.trame(c, t)
        except (asyncio.TimeoutError, OSError, asyncio.IncompleteReadError, ValueError):
            pass
        finally:
            self.clients.discard(c)
            for f, tmp, _ in c.depots.values():
                f.close()
                os.unlink(tmp)
            try:
                await asyncio.wait_for(c.file.join(), 2)   # lets the last frames leave
            except asyncio.TimeoutError:
                pass
            ecrivain.cancel()
            c.fermer()

    async def accueil(self, c, t, nonce):
        """Frames before auth: `jumeler` or `auth`. False closes the link."""
        if isinstance(t.get("jumeler"), dict):
            j = t["jumeler"]
            noncec, nom = str(j.get("nonce", "")), str(j.get("nom", ""))[:60]
            attendue = preuve(self.code, f"dalrilio/1/client|{self.fp}|{nonce}|{noncec}")
            if not hmac.compare_digest(attendue, str(j.get("preuve", "")).lower()):
                print(f"jumelage refusé ({nom!r}) : code incorrect", flush=True)
                await c.envoyer({"erreur": "refus", "texte": "code de jumelage incorrect"})
                return True
            jeton = secrets.token_urlsafe(32)
            self.jetons[jeton] = {"nom": nom}
            ecrire_json(os.path.join(self.etat, "jetons.json"), self.jetons)
            print(f"appareil jumelé : {nom!r}", flush=True)
            await c.envoyer({"jumele": {"jeton": jeton, "nom": nom, "preuve": preuve(
                self.code, f"dalrilio/1/serveur|{self.fp}|{nonce}|{noncec}")}})
            return True
        if isinstance(t.get("auth"), dict):
            if str(t["auth"].get("jeton", "")) not in self.jetons:
                await c.envoyer({"erreur": "refus", "texte": "jeton inconnu : jumelle de nouveau"})
                return False
            c.auth = True
            self.clients.add(c)
            await c.envoyer({"auth": "ok", "services": self.services})
            await c.envoyer({"marques": self.marques})
            for p in self.ponts.values():
                await p.demarrer()
                for ev in p.souvenirs.values():
                    await c.envoyer({"svc": p.svc, "ev": ev})
            return True
        await c.envoyer({"erreur": "protocole", "texte": "jumeler ou auth attendu"})
        return False

    async def trame(self, c, t):
        if "svc" in t:
            svc, cmd = str(t["svc"]), t.get("cmd")
            if svc not in self.ponts:
                await c.envoyer({"svc": svc, "ev": {"ev": "error", "where": "serveur",
                                                    "text": f"le serveur n'offre pas {svc}"}})
            elif isinstance(cmd, dict) and cmd.get("cmd") != "quit":
                await self.ponts[svc].envoyer(cmd)
        elif "rejouer" in t:
            p = self.ponts.get(str(t["rejouer"]))
            if p:
                await p.demarrer()
                for ev in p.souvenirs.values():
                    await c.envoyer({"svc": p.svc, "ev": ev})
        elif isinstance(t.get("marques"), dict):
            await self.marques_recues(c, t["marques"])
        elif isinstance(t.get("get"), dict):
            asyncio.create_task(self.get(c, t["get"]))
        elif isinstance(t.get("put"), dict):
            await self.put(c, t["put"])
        elif isinstance(t.get("apercu"), dict):
            asyncio.create_task(self.apercu(c, t["apercu"]))
        elif isinstance(t.get("mcp"), dict):
            await c.envoyer({"mcp": self.mcp.action(t["mcp"])})
        # `pong` and unknown frames need no answer

    async def marques_recues(self, c, m):
        """Accepted only on top of the current version; else refused with the server's state."""
        v = m.get("version")
        rep = {k: x for k, x in m.items() if k not in ("version", "id", "refus")}
        if isinstance(v, int) and v == self.marques.get("version", 0):
            avant, self.marques = self.marques, dict(rep, version=v + 1)
            for cle, (cmd, _, svcs) in REGLAGES.items():
                on = self.marques.get(cle)
                if isinstance(on, bool) and on != avant.get(cle):
                    for p in self.ponts.values():
                        if p.svc in svcs and p.proc and p.proc.returncode is None:
                            await p.envoyer({"cmd": cmd, "on": on})
            ecrire_json(os.path.join(self.etat, "marques.json"), self.marques)
            await c.envoyer({"marques": dict(self.marques, id=m.get("id"))})
            await self.diffuser({"marques": self.marques}, sauf=c)
        else:
            await c.envoyer({"marques": dict(self.marques, id=m.get("id"), refus="version")})

    def dans_etat(self, chemin):
        r = os.path.realpath(chemin)
        return r if r.startswith(os.path.realpath(self.etat) + os.sep) else None

    async def get(self, c, g):
        id_, chemin = g.get("id"), self.dans_etat(str(g.get("chemin", "")))
        try:
            if not chemin or not os.path.isfile(chemin):
                raise OSError("fichier introuvable")
            h = hashlib.sha256()
            with open(chemin, "rb") as f:
                for b in iter(lambda: f.read(1 << 20), b""):
                    h.update(b)
            if g.get("sha256") and g["sha256"] == h.hexdigest():
                return await c.envoyer({"fichier": {"id": id_, "inchange": True}})
            with open(chemin, "rb") as f:
                b = f.read(MORCEAU)
                while True:
                    suite = f.read(MORCEAU)
                    await c.envoyer({"fichier": {"id": id_, "donnees": base64.b64encode(b).decode(),
                                                 "fin": not suite}})
                    if not suite:
                        break
                    b = suite
        except OSError as e:
            await c.envoyer({"fichier": {"id": id_, "erreur": e.strerror or str(e)}})

    async def put(self, c, p):
        id_ = p.get("id")
        try:
            if id_ not in c.depots:
                nom = re.sub(r"[^\w.\-]", "_", os.path.basename(str(p.get("nom") or "fichier")))[-80:] or "fichier"
                dossier = os.path.join(self.etat, "contacts" if p.get("garder") == "contact" else "depot")
                os.makedirs(dossier, exist_ok=True)
                final = os.path.join(dossier, secrets.token_hex(8) + "-" + nom)
                c.depots[id_] = (open(final + ".part", "wb"), final + ".part", final)
            f, tmp, final = c.depots[id_]
            f.write(base64.b64decode(str(p.get("donnees", "")), validate=True))
            if p.get("fin"):
                del c.depots[id_]
                f.close()
                os.replace(tmp, final)
                await c.envoyer({"depose": {"id": id_, "chemin": final}})
        except (OSError, ValueError) as e:
            if id_ in c.depots:
                f, tmp, _ = c.depots.pop(id_)
                f.close()
                os.unlink(tmp)
            await c.envoyer({"depose": {"id": id_, "erreur": f"dépôt refusé : {e}"}})

    async def apercu(self, c, q):
        try:
            rep = await asyncio.to_thread(apercu_page, str(q.get("url", "")),
                                          os.path.join(self.etat, "apercus"))
            rep["id"] = q.get("id")
        except Exception as e:
            rep = {"id": q.get("id"), "erreur": str(e) or type(e).__name__}
        await c.envoyer({"apercu": rep})

    async def pings(self):
        n = 0
        while True:
            await asyncio.sleep(self.a.ping)
            n += 1
            await self.diffuser({"ping": n})

    async def lancer(self):
        if not os.path.isfile(self.pont):
            print(f"attention : pont introuvable ({self.pont})", file=sys.stderr)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.minimum_version = ssl.TLSVersion.TLSv1_3
        ctx.load_cert_chain(self.cert, self.cle)
        srv = await asyncio.start_server(self.connexion, self.a.hote, self.a.port, ssl=ctx,
                                         ssl_handshake_timeout=20, limit=8 * 1024 * 1024)
        for fichier, texte in (("empreinte.txt", self.fp), ("code.txt", self.code)):
            with open(os.path.join(self.etat, fichier), "w") as f:
                f.write(texte + "\n")
        print(f"dalrilio-serveur à l'écoute sur {self.a.hote}:{self.a.port}\n"
              f"empreinte (SHA-256 du certificat) : {self.fp}\n"
              f"code de jumelage : {self.code}\n"
              f"code de vérification affiché par l'appareil : {code_verification(self.code, self.fp)}\n"
              f"services : {','.join(self.services)}", flush=True)
        loop = asyncio.get_running_loop()
        for s in (signal.SIGINT, signal.SIGTERM):
            loop.add_signal_handler(s, self.arret.set)
        ping = asyncio.create_task(self.pings())
        async with srv:
            await self.arret.wait()
        ping.cancel()
        self.mcp.fermer_ecoute()
        await asyncio.gather(*(p.arreter() for p in self.ponts.values()))


def main():
    ici = os.path.dirname(os.path.abspath(__file__))
    a = argparse.ArgumentParser(description="Stand-in Dalrilio server")
    a.add_argument("etat", help="state folder (certificate, tokens, marks, files)")
    a.add_argument("--hote", default="127.0.0.1")
    a.add_argument("--port", type=int, default=47800)
    a.add_argument("--services", default=",".join(SERVICES))
    a.add_argument("--pont", default=os.path.join(ici, "..", "pont", "pont.py"))
    a.add_argument("--ping", type=int, default=30, help="seconds between pings")
    a.add_argument("--mcp-port", type=int, default=47810)
    asyncio.run(Serveur(a.parse_args()).lancer())


if __name__ == "__main__":
    main()
