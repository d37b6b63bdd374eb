#!/usr/bin/env python3
"""Stand-in bridge ("pont") for Dalrilio's local mode (the libjasette-*.so processes) and the server's relay.

One process per messaging service. It speaks JSON lines: commands {"cmd":..} on stdin, events
{"ev":..} on stdout, and logs on stderr. It was written from the app's callers (Depot.kt, Notes.2.kt,
Stories.kt, Conv.kt, Msg.kt, Piece.kt). Ids are unprefixed; the app adds its prefixes (Modeles.kt).
Python 3 standard library only.

Service: env DALRILIO_SERVICE, else DALRILIO_META_SERVICE, else the name it is started under
(libjasette-pont.so -> google, -meta -> messenger, -ig -> instagram, -wa -> whatsapp,
-<cle> -> <cle>). Keep the libjasette-*.so files as symlinks to this file, so graines/ is found
beside it; for copies, set DALRILIO_GRAINES to the seed folder.

Data ($DALRILIO_DATA/<service>/):
  etat.json    conversations (Conv JSON), messages (Msg JSON by conv), contacts, my note, contacts'
               notes, stories. Filled from graines/graines.json on the first start, then kept here.
  compte.json  if it exists, the account is paired. Sign-in writes it; unpair/logout removes it.
  pieces/      attachment files. `download` copies them to $DALRILIO_MEDIA/<service>/.
  entrant/     the drop folder for incoming messages (see below).
  nip.txt      Messenger: a history PIN not yet given. At ready the bridge asks for it (history_pin
               needed); the right PIN deletes the file.
  avatar.png   my account's picture, sent as avatar_moi at ready.
Sign-in is not rebuilt: any non-empty credential is accepted. The scan of a QR code, the typing of
a WhatsApp phone code and the Google emoji check "happen" DALRILIO_PONT_DELAI seconds (default 1)
after the code is shown.

Incoming message: put a file entrant/<name>.json in the data folder. Write it under another name
(e.g. *.tmp) and then rename it. It holds
  {"conv": "<conv id, or a contact id or phone number for a 1:1>", "text": "...",
   "sender": "<sender's name, optional; used in groups>", "file": "<absolute path, optional>",
   "mime": "<optional>"}
While the account is paired, the folder is polled every 0.5 s. Each file becomes a stored message
and the events `conversation` and `message`, and the file is deleted. A file that can't be read is
renamed *.bad.
The other side typing: a file that holds {"conv": "...", "typing": true} (false: stopped) instead
becomes the event `typing`.
"""
import base64, hashlib, json, mimetypes, os, re, select, shutil, struct, sys, time, unicodedata, uuid

CLES = ("google", "messenger", "instagram", "whatsapp", "signal", "x", "telegram", "bluesky",
        "discord", "reddit", "linkedin")
NOMS = {"pont": "google", "meta": "messenger", "ig": "instagram", "wa": "whatsapp"}
NOTES = {"instagram", "messenger", "whatsapp", "telegram", "bluesky", "discord"}  # Notes.LIMITES
STORIES = {"instagram", "messenger"}
PRESENCE = {"messenger", "instagram", "whatsapp", "telegram", "discord"}  # Depot.SERVICES_PRESENCE
COULEURS = ("#1877F2", "#E4405F", "#25D366", "#8E44AD", "#F39C12", "#16A085", "#C0392B", "#2C3E50")
JOUR = 24 * 3600 * 1000
AVANT_PAIRE = {"google", "login", "pair", "pair_phone", "api", "login_code", "login_password",
               "history_pin", "unpair", "logout", "presence", "notes_contacts", "stories", "quit"}


def maintenant():
    return int(time.time() * 1000)


def chiffres(s):
    return re.sub(r"\D", "", str(s or ""))


def plier(s):
    return "".join(c for c in unicodedata.normalize("NFD", str(s).lower()) if not unicodedata.combining(c))


def emettre(ev, **champs):
    sys.stdout.write(json.dumps(dict(ev=ev, **champs), ensure_ascii=False) + "\n")
    sys.stdout.flush()


def journal(texte):
    print("pont: " + texte, file=sys.stderr, flush=True)


def service():
    s = os.environ.get("DALRILIO_SERVICE") or os.environ.get("DALRILIO_META_SERVICE")
    if not s:
        m = re.fullmatch(r"libjasette-(.+)\.so", os.path.basename(sys.argv[0]))
        s = m and NOMS.get(m.group(1), m.group(1))
    return s if s in CLES else None


def taille_png(chemin):
    with open(chemin, "rb") as f:
        tete = f.read(24)
    return struct.unpack(">II", tete[16:24]) if tete[:8] == b"\x89PNG\r\n\x1a\n" else (0, 0)


class Pont:
    def __init__(self, svc):
        self.svc = svc
        self.dossier = os.path.join(os.environ["DALRILIO_DATA"], svc)
        self.media = os.path.join(os.environ.get("DALRILIO_MEDIA") or os.path.join(self.dossier, "media"), svc)
        self.graines = os.environ.get("DALRILIO_GRAINES") or os.path.join(os.path.dirname(os.path.realpath(__file__)), "graines")
        self.drapeaux = {k: os.environ.get("DALRILIO_" + k.upper()) == "1" for k in ("presence", "notes", "stories")}
        self.delai = float(os.environ.get("DALRILIO_PONT_DELAI", "1"))
        self.plus_tard = []          # [(instant, fonction)]: the simulated scans and confirmations
        self.numero_tg = None        # Telegram: number waiting for its code
        for d in ("pieces", "entrant"):
            os.makedirs(self.chemin(d), exist_ok=True)
        if os.path.exists(self.chemin("etat.json")):
            with open(self.chemin("etat.json"), encoding="utf-8") as f:
                self.e = json.load(f)
        else:
            self.semer()
            self.garder()

    def chemin(self, *n):
        return os.path.join(self.dossier, *n)

    def garder(self):
        with open(self.chemin("etat.json.tmp"), "w", encoding="utf-8") as f:
            json.dump(self.e, f, ensure_ascii=False)
        os.replace(self.chemin("etat.json.tmp"), self.chemin("etat.json"))

    def suivant(self):
        self.e["seq"] += 1
        return self.e["seq"]

    # ───── Seed ─────

    def semer(self):
        self.e = {"convs": {}, "msgs": {}, "contacts": [], "notes": [], "stories": [], "note": {},
                  "api": None, "seq": 1000, "compte": "Alex Moreau", "indice": ""}
        fichier = os.path.join(self.graines, "graines.json")
        if not os.path.exists(fichier):
            journal("pas de graines dans " + self.graines)
            return
        with open(fichier, encoding="utf-8") as f:
            g = json.load(f)
        comptes = g.get("comptes", {})
        self.e["compte"] = comptes.get(self.svc, comptes.get("defaut", self.e["compte"]))
        self.e["indice"] = g.get("indice_mot_de_passe", {}).get(self.svc, "")
        t0 = maintenant()
        gens = {c["cle"]: self.personne(c["numero"], c["nom"]) for c in g.get("contacts", [])}
        for cv in g.get("conversations", []):
            avec = [gens[k] for k in cv["avec"]]
            c = self.nouvelle_conv(None, cv.get("nom", ""), [p["name"] for p in avec]) if len(avec) > 1 \
                else self.conv_de(avec[0])
            for m in cv.get("messages", []):
                pieces = [self.ranger(os.path.join(self.graines, m["piece"]), m.get("mime", ""))] if m.get("piece") else []
                self.ajouter(self.msg(c["id"], m.get("texte", ""), gens.get(m["de"]), t0 - m["il_y_a"] * 60000,
                                      pieces, m.get("statut")))
            c["unread"], c["archived"] = bool(cv.get("non_lu")), bool(cv.get("archivee"))
        if self.svc == "instagram":
            for n in g.get("notes", []):
                p = gens[n["de"]]
                self.e["notes"].append({"conv": self.conv_de(p)["id"], "user": p["id"], "username": self.pseudo(p),
                                        "text": n["texte"], "time": t0 - n["il_y_a"] * 60000})
        if self.svc in STORIES:
            for s in g.get("stories", []):
                p, debut = gens[s["de"]], t0 - s["il_y_a"] * 60000
                lien = ("https://www.instagram.com/stories/%s/" % self.pseudo(p)) if self.svc == "instagram" \
                    else "https://www.facebook.com/stories/%s/" % p["id"]
                self.e["stories"].append({"conv": self.conv_de(p)["id"], "link": lien, "latest": debut,
                                          "until": debut + JOUR, "seen": bool(s.get("vue")),
                                          "service": "instagram" if self.svc == "instagram" else "facebook"})

    @staticmethod
    def pseudo(p):
        return re.sub(r"[^a-z0-9.]", "", plier(p["name"]).replace(" ", "."))

    # ───── People, conversations, messages ─────

    def ident(self, numero):
        """Id of a person on this service, from a number (the ids each network uses)."""
        n = chiffres(numero)
        if len(n) < 3:
            return str(numero)
        return {"google": str(numero), "whatsapp": n + "@s.whatsapp.net", "signal": "+" + n}.get(self.svc, n)

    def ident_groupe(self):
        n = self.suivant()
        if self.svc == "whatsapp":
            return "120363%012d@g.us" % n
        if self.svc == "signal":   # 44 characters, no "-", not starting with "+" (ChoixNouveau.idGroupe)
            b = base64.b64encode(hashlib.sha256(b"groupe%d" % n).digest()).decode()
            return "G" + b[1:] if b.startswith("+") else b
        return ("g%d" if self.svc == "telegram" else "%d") % n

    def trouver(self, cle):
        return next((p for p in self.e["contacts"] if cle in (p["id"], p["name"]) or
                     (len(chiffres(cle)) >= 3 and chiffres(p["number"]) == chiffres(cle))), None)

    def personne(self, cle, nom=None):
        """The contact with this id, number or name; a new contact if none."""
        cle = str(cle)
        if self.trouver(cle):
            return self.trouver(cle)
        numero = cle if len(chiffres(cle)) >= 3 and re.fullmatch(r"[\d +\-().]+", cle) else ""
        p = {"id": self.ident(cle) if numero else cle, "name": nom or cle, "number": numero}
        self.e["contacts"].append(p)
        return p

    def nouvelle_conv(self, p, nom="", membres=()):
        groupe = p is None
        cid = self.ident_groupe() if groupe else str(self.suivant()) if self.svc == "google" else p["id"]
        c = {"id": cid, "name": nom if groupe else p["name"], "preview": "", "from_me": False, "time": maintenant(),
             "unread": False, "group": groupe, "rcs": self.svc == "google", "color": COULEURS[int(hashlib.md5(cid.encode()).hexdigest(), 16) % len(COULEURS)],
             "members": list(membres) if groupe else [p["name"]], "read_only": False, "archived": False,
             "e2ee": self.svc in ("whatsapp", "signal"), "number": "" if groupe else p["number"]}
        self.e["convs"][cid], self.e["msgs"][cid] = c, []
        return c

    def conv_de(self, p):
        """The 1:1 conversation with this person, made if needed."""
        for c in self.e["convs"].values():
            if not c["group"] and (c["id"] == p["id"] or (self.svc == "google" and p["number"] and
                                                          chiffres(c["number"]) == chiffres(p["number"]))):
                return c
        return self.nouvelle_conv(p)

    def auteur_1a1(self, c):
        return next((p for p in self.e["contacts"] if p["id"] == c["id"] or
                     (self.svc == "google" and c["number"] and chiffres(p["number"]) == chiffres(c["number"]))),
                    {"id": c["id"], "name": c["name"], "number": c["number"]})

    def msg(self, conv, texte, de, t, pieces=(), statut=None, tmp=""):
        """A message in Msg JSON. de = None: sent by me."""
        m = {"id": str(self.suivant()), "conv": conv, "text": texte, "media": "", "from_me": de is None,
             "sender": "" if de is None else de["name"], "time": t,
             "status": statut or ("OUTGOING_COMPLETE" if de is None else "INCOMING_COMPLETE"), "kind": ""}
        if tmp:
            m["tmp_id"] = tmp
        if pieces:
            m["attachments"] = list(pieces)
        if de is not None and de.get("id"):
            m["sender_id"] = de["id"]
        return m

    def ajouter(self, m):
        liste = self.e["msgs"][m["conv"]]
        liste.append(m)
        liste.sort(key=lambda x: x["time"])
        d, c = liste[-1], self.e["convs"][m["conv"]]
        images = any(p["mime"].startswith("image/") for p in d.get("attachments", []))
        c["preview"] = d["text"] or ("📷 Photo" if images else "📎 Pièce jointe" if d.get("attachments") else "")
        c["from_me"], c["time"] = d["from_me"], d["time"]

    def ranger(self, source, mime="", nom=None):
        """Copies a file into pieces/ and gives its attachment (Piece JSON)."""
        nom = nom or os.path.basename(source)
        mid = uuid.uuid4().hex[:20]
        cible = self.chemin("pieces", mid + "_" + nom)
        shutil.copyfile(source, cible)
        mime = mime or mimetypes.guess_type(nom)[0] or "application/octet-stream"
        w, h = taille_png(cible) if mime == "image/png" else (0, 0)
        return {"media_id": mid, "key": "", "mime": mime, "name": nom, "size": os.path.getsize(cible), "w": w, "h": h}

    # ───── Account ─────

    def associe(self):
        return os.path.exists(self.chemin("compte.json"))

    def compte(self):
        with open(self.chemin("compte.json"), encoding="utf-8") as f:
            return json.load(f).get("name") or self.e["compte"]

    def demarrer(self):
        if self.svc == "telegram":
            emettre("api", set=bool(self.e.get("api")))
        if self.associe():
            self.pret()
        else:
            emettre("state", state="unpaired")

    def reussir(self, nom=None):
        with open(self.chemin("compte.json"), "w", encoding="utf-8") as f:
            json.dump({"name": nom or self.e["compte"], "depuis": maintenant()}, f, ensure_ascii=False)
        emettre("paired")
        self.pret()

    def pret(self):
        nom = self.compte()
        emettre("account", name=nom, email=nom)
        emettre("state", state="ready")
        if os.path.exists(self.chemin("avatar.png")):
            emettre("avatar_moi", path=self.chemin("avatar.png"))
        if self.svc == "messenger" and self.nip():
            emettre("history_pin", needed=True)
        if self.svc in NOTES and self.e["note"]:
            self.note_moi()
        self.presences()
        self.stories()

    def nip(self):
        """The history PIN still to be given (nip.txt), or ""."""
        if not os.path.exists(self.chemin("nip.txt")):
            return ""
        with open(self.chemin("nip.txt"), encoding="utf-8") as f:
            return f.read().strip()

    def refuser(self, ou, texte, etat=True):
        emettre("error", where=ou, text=texte)
        if etat:
            emettre("state", state="unpaired")

    def apres(self, fois, f):
        self.plus_tard.append((time.time() + self.delai * fois, f))

    # ───── Commands ─────

    def traiter(self, ligne):
        try:
            c = json.loads(ligne)
            cmd = str(c.get("cmd", ""))
        except (ValueError, AttributeError):
            journal("ligne illisible : %r" % ligne[:200])
            return True
        if cmd == "quit":
            return False
        f = getattr(self, "c_" + cmd, None)
        if f is None:
            emettre("error", where=cmd, text="Commande inconnue : " + cmd)
        elif cmd not in AVANT_PAIRE and not self.associe():
            if cmd == "read":
                pass
            elif cmd in ("send", "send_media"):
                emettre("sent", ok=False, tmp_id=c.get("tmp_id", ""))
            else:
                emettre("error", where=cmd, text="Compte non connecté")
        else:
            try:
                f(c)
            except (ValueError, TypeError, KeyError, OSError) as x:
                emettre("error", where=cmd, text=str(x))
            self.garder()
        return True

    def c_google(self, c):
        cookies = c.get("cookies")
        if not (isinstance(cookies, dict) and any(cookies.values())):
            return self.refuser("google", "Cookies Google manquants")
        self.plus_tard = []
        emettre("state", state="pairing")
        emettre("emoji", emoji="🦊")
        self.apres(1, self.reussir)

    def c_login(self, c):
        if self.svc == "telegram":
            if not self.e.get("api"):
                return self.refuser("login", "Règle d'abord api_id et api_hash", False)
            if not str(c.get("number", "")).strip():
                return self.refuser("login", "Numéro manquant", False)
            self.numero_tg = str(c["number"])
            return emettre("login_step", step="code")
        cookies = c.get("cookies")
        ok = bool(str(c.get("token", "")).strip() or (str(c.get("number", "")).strip() and c.get("password"))
                  or (isinstance(cookies, dict) and any(cookies.values())))
        if self.svc == "x":
            ok = ok and bool(str(c.get("pin", "")).strip())
        if not ok:
            return self.refuser("login", "Identifiants manquants")
        self.reussir(str(c["number"]).strip() if self.svc == "bluesky" else None)

    def c_pair(self, c):
        self.plus_tard = []
        emettre("state", state="pairing")
        code = "dalrilio-%s:%s" % (self.svc, uuid.uuid4().hex)
        emettre("qr", **{"data" if self.svc == "discord" else "code": code})
        if self.svc == "discord":
            self.apres(1, lambda: emettre("qr_scanned", name=self.e["compte"]))
            self.apres(2, self.reussir)
        else:
            self.apres(1, self.reussir)

    def c_pair_phone(self, c):
        if len(chiffres(c.get("number"))) < 3:
            return self.refuser("pair_phone", "Numéro invalide", False)
        self.plus_tard = []
        emettre("state", state="pairing")
        code = uuid.uuid4().hex[:8].upper()
        emettre("pair_code", code=code[:4] + "-" + code[4:])
        self.apres(1, self.reussir)

    def c_api(self, c):
        if str(c.get("api_id", "")).strip() and str(c.get("api_hash", "")).strip():
            self.e["api"] = {"api_id": str(c["api_id"]), "api_hash": str(c["api_hash"])}
        else:
            emettre("error", where="api", text="api_id et api_hash sont requis")
        emettre("api", set=bool(self.e.get("api")))

    def c_login_code(self, c):
        if not self.numero_tg:
            return self.refuser("login_code", "Entre d'abord ton numéro", False)
        if not str(c.get("code", "")).strip():
            emettre("error", where="login_code", text="Code invalide")
            return emettre("login_step", step="code")
        if self.e.get("indice"):
            return emettre("login_step", step="password", hint=self.e["indice"])
        self.reussir(self.numero_tg)

    def c_login_password(self, c):
        if not self.numero_tg:
            return self.refuser("login_password", "Entre d'abord ton numéro", False)
        if not c.get("password"):
            emettre("error", where="login_password", text="Mot de passe invalide")
            return emettre("login_step", step="password", hint=self.e.get("indice", ""))
        self.reussir(self.numero_tg)

    def c_history_pin(self, c):
        pin, attendu = str(c.get("pin", "")).strip(), self.nip()
        if pin and pin == (attendu or pin):
            if attendu:
                os.remove(self.chemin("nip.txt"))
            emettre("history_pin", ok=True)
        else:
            emettre("history_pin", text="NIP invalide")

    def c_unpair(self, c):
        if self.associe():
            os.remove(self.chemin("compte.json"))
        self.plus_tard, self.numero_tg = [], None
        emettre("state", state="unpaired")

    c_logout = c_unpair

    def c_conversations(self, c):
        archive = c.get("folder") == "archive"
        items = sorted((v for v in self.e["convs"].values() if v["archived"] == archive), key=lambda v: -v["time"])
        ev = {"items": items[:int(c.get("count") or 50)]}
        if archive:
            ev["folder"] = "archive"
        emettre("conversations", **ev)

    def c_messages(self, c):
        conv = str(c.get("conv", ""))
        liste = self.e["msgs"].get(conv)
        if liste is None:
            return emettre("error", where="messages", text="Conversation introuvable")
        n, vieux = int(c.get("count") or 60), "before" in c or "before_time" in c
        if not vieux:
            fin = len(liste)
        elif c.get("before") in [m["id"] for m in liste]:
            fin = [m["id"] for m in liste].index(c["before"])
        else:
            fin = sum(1 for m in liste if m["time"] < int(c.get("before_time") or 0))
        ev = {"conv": conv, "items": liste[max(0, fin - n):fin], "more": fin > n}
        if vieux:
            ev["older"] = True
        emettre("messages", **ev)

    def c_read(self, c):
        conv = self.e["convs"].get(str(c.get("conv", "")))
        if conv and conv["unread"]:
            conv["unread"] = False
            emettre("conversation", item=conv)

    def c_archive(self, c):
        conv = self.e["convs"].get(str(c.get("conv", "")))
        if conv is None:
            return emettre("error", where="archive", text="Conversation introuvable")
        conv["archived"] = bool(c.get("archived"))
        emettre("conversation", item=conv)

    def c_delete(self, c):
        conv = str(c.get("conv", ""))
        self.e["convs"].pop(conv, None)
        self.e["msgs"].pop(conv, None)
        emettre("deleted", conv=conv)

    def c_create_group(self, c):
        ids = [str(m) for m in c.get("members") or [] if str(m)]
        if not ids:
            return emettre("error", where="create_group", text="Choisis au moins un membre")
        noms = [self.e["convs"][i]["name"] if i in self.e["convs"] else self.personne(i)["name"] for i in ids]
        conv = self.nouvelle_conv(None, "" if self.svc == "instagram" else str(c.get("name", "")).strip(), noms)
        emettre("conversation", item=conv, open=True)

    def c_new(self, c):
        cle = str(c.get("number", "")).strip()
        if not cle:
            return emettre("error", where="new", text="Numéro manquant")
        conv = self.e["convs"].get(cle) or self.conv_de(self.personne(cle))
        emettre("conversation", item=conv, open=True)

    def c_send(self, c):
        conv, tmp = self.e["convs"].get(str(c.get("conv", ""))), str(c.get("tmp_id", ""))
        texte = str(c.get("text", "")).strip()
        if conv is None or conv["read_only"] or not texte:
            return emettre("sent", ok=False, tmp_id=tmp)
        m = self.msg(conv["id"], texte, None, maintenant(), tmp=tmp)
        self.ajouter(m)
        emettre("message", item=m)

    def c_send_media(self, c):
        conv, tmp, chemin = self.e["convs"].get(str(c.get("conv", ""))), str(c.get("tmp_id", "")), str(c.get("path", ""))
        if conv is None or conv["read_only"] or not os.path.isfile(chemin):
            return emettre("sent", ok=False, tmp_id=tmp)
        m = self.msg(conv["id"], str(c.get("text", "")), None, maintenant(),
                     [self.ranger(chemin, str(c.get("mime", "")))], tmp=tmp)
        self.ajouter(m)
        emettre("message", item=m)

    def c_react(self, c):
        liste = self.e["msgs"].get(str(c.get("conv", ""))) or []
        m = next((x for x in liste if x["id"] == str(c.get("id", ""))), None)
        if m is None:
            return emettre("error", where="react", text="Message introuvable")
        r = [x for x in m.get("reactions", []) if not x.get("from_me")]
        if c.get("emoji"):
            r.append({"emoji": str(c["emoji"]), "sender": "", "from_me": True})
        m["reactions"] = r
        emettre("message", item=m)

    def c_download(self, c):
        mid = str(c.get("media_id", ""))
        source = next((self.chemin("pieces", n) for n in os.listdir(self.chemin("pieces"))
                       if mid and n.startswith(mid + "_")), None)
        chemin = ""
        if source:
            os.makedirs(self.media, exist_ok=True)
            chemin = os.path.join(self.media, os.path.basename(source))
            shutil.copyfile(source, chemin)
        emettre("media", media_id=mid, path=chemin)

    def c_search(self, c):
        texte = str(c.get("text", ""))
        q, n = plier(texte.strip()), chiffres(texte)
        items = [dict(p) for p in self.e["contacts"]
                 if q and (q in plier(p["name"]) or (len(n) >= 3 and n in chiffres(p["number"])))]
        if self.svc != "google":
            items += [{"id": v["id"], "name": v["name"] or ", ".join(v["members"]), "number": ""}
                      for v in self.e["convs"].values()
                      if v["group"] and q and any(q in plier(s) for s in [v["name"]] + v["members"])]
        emettre("search", query=texte, items=items)

    def c_presence(self, c):
        self.drapeaux["presence"] = bool(c.get("on"))
        self.presences()

    def c_notes_contacts(self, c):
        self.drapeaux["notes"] = bool(c.get("on"))
        if self.drapeaux["notes"] and self.associe():
            self.c_notes_list(c)

    def c_stories(self, c):
        self.drapeaux["stories"] = bool(c.get("on"))
        self.stories(True)

    def c_notes_list(self, c):
        limite = maintenant() - JOUR
        items = [n for n in self.e["notes"] if n["time"] > limite] if self.svc == "instagram" and self.drapeaux["notes"] else []
        emettre("notes", items=items)

    def c_note_set(self, c):
        req, texte, source = c.get("req", ""), str(c.get("text", "")).strip(), c.get("source") or "main"
        if self.svc not in NOTES or not texte:
            return emettre("note_result", req=req, ok=False, error="Note refusée")
        t = maintenant()
        self.e["note"][source] = {"text": texte, "time": t, "audience": int(c.get("audience") or 0),
                                  "expires": t + JOUR if self.svc in STORIES else 0}
        self.note_moi()
        emettre("note_result", req=req, ok=True)

    def c_note_clear(self, c):
        if c.get("source") == "musique":
            self.e["note"].pop("musique", None)
        else:
            self.e["note"].clear()
        self.note_moi()
        emettre("note_result", req=c.get("req", ""), ok=True)

    # ───── Pushed events ─────

    def note_moi(self):
        n = self.e["note"]
        source = "musique" if "musique" in n else "main"
        cur, main = n.get(source, {}), n.get("main", {})
        emettre("note_moi", text=cur.get("text", ""), time=cur.get("time", 0), expires=cur.get("expires", 0),
                source=source, audience=cur.get("audience", 0), main_text=main.get("text", ""),
                main_time=main.get("time", 0))

    def presences(self, seule=None):
        if not (self.drapeaux["presence"] and self.svc in PRESENCE and self.associe()):
            return
        for c in self.e["convs"].values():
            if c["group"] or seule not in (None, c["id"]):
                continue
            recus = [m["time"] for m in self.e["msgs"].get(c["id"], []) if not m["from_me"]]
            dernier = max(recus, default=0)
            emettre("presence", item={"conv": c["id"], "online": maintenant() - dernier < 5 * 60000,
                                      "last_active": dernier})

    def stories(self, toujours=False):
        if self.svc not in STORIES or not self.associe() or not (toujours or self.drapeaux["stories"]):
            return
        t = maintenant()
        items = [s for s in self.e["stories"] if s["until"] > t] if self.drapeaux["stories"] else []
        emettre("stories", items=items)

    # ───── Incoming messages and timers ─────

    def tic(self):
        t = time.time()
        dus = [f for quand, f in self.plus_tard if quand <= t]
        self.plus_tard = [(quand, f) for quand, f in self.plus_tard if quand > t]
        for f in dus:
            f()
        if dus:
            self.garder()
        if not self.associe():
            return
        d = self.chemin("entrant")
        for n in sorted(os.listdir(d)):
            if not n.endswith(".json"):
                continue
            f = os.path.join(d, n)
            try:
                with open(f, encoding="utf-8") as h:
                    o = json.load(h)
                self.recevoir(o)
                os.remove(f)
            except (OSError, ValueError, KeyError, TypeError, AttributeError) as x:
                journal("entrant %s illisible : %s" % (n, x))
                os.replace(f, f[:-5] + ".bad")
            self.garder()

    def recevoir(self, o):
        cle, fichier, texte = str(o["conv"]), str(o.get("file") or ""), str(o.get("text") or "")
        if not cle or not (texte or os.path.isfile(fichier) or "typing" in o):
            raise ValueError("conv, et texte ou fichier, requis")
        conv = self.e["convs"].get(cle) or self.conv_de(self.personne(cle, o.get("sender")))
        if conv["group"]:
            de = self.trouver(str(o.get("sender") or "")) or {"id": "", "name": str(o.get("sender") or conv["name"])}
        else:
            de = self.auteur_1a1(conv)
        if "typing" in o:
            return emettre("typing", conv=conv["id"], on=bool(o["typing"]), name=de["name"])
        pieces = [self.ranger(fichier, str(o.get("mime") or ""))] if fichier else []
        m = self.msg(conv["id"], texte, de, maintenant(), pieces)
        self.ajouter(m)
        conv["unread"] = True
        emettre("conversation", item=conv)
        emettre("message", item=m)
        self.presences(conv["id"])


def main():
    svc = service()
    if not svc or not os.environ.get("DALRILIO_DATA"):
        journal("service inconnu ou DALRILIO_DATA absent (argv0=%s)" % sys.argv[0])
        sys.exit(2)
    p = Pont(svc)
    journal("%s prêt, données dans %s" % (svc, p.dossier))
    p.demarrer()
    tampon = b""
    while True:
        lu, _, _ = select.select([0], [], [], 0.5)
        if lu:
            bloc = os.read(0, 65536)
            lignes = (tampon + bloc).split(b"\n")
            tampon = lignes.pop() if bloc else b""
            for ligne in lignes:
                if ligne.strip() and not p.traiter(ligne.decode("utf-8", "replace")):
                    return
            if not bloc:
                return
        p.tic()


if __name__ == "__main__":
    try:
        main()
    except (BrokenPipeError, KeyboardInterrupt):
        pass
