// Stand-in for the app's server (the real one can't be had here): a small in-memory HTTP server
// for node, no packages. It does the real work: parents' accounts (passwords stored hashed),
// families and their codes, sessions, and the exchange of each family's data.
// Start: node stubs/serveur.js [port]   (port 0 = any free port; prints the port it listens on)
'use strict';
const http = require('http');
const crypto = require('crypto');

const TABLES = ['moments', 'enfants', 'defis', 'pointages'];
const parents = new Map();   // e-mail -> { prenom, nom, email, sel, empreinte, role, code }
const familles = new Map();  // code -> { nom, code, moments: Map, enfants: Map, defis: Map, pointages: Map }
const sessions = new Map();  // jeton -> e-mail

class Refus extends Error { constructor(statut) { super(String(statut)); this.statut = statut; } }

function empreinte(motDePasse, sel) { return crypto.scryptSync(motDePasse, sel, 32).toString('hex'); }

// MARTIN-74KD8 : le nom en capitales sans accents, un tiret, cinq lettres ou chiffres au hasard.
function nouveauCode(nom) {
  const signes = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  const tete = nom.normalize('NFD').replace(/[\u0300-\u036f]/g, '').toUpperCase().replace(/[^A-Z0-9]/g, '') || 'FAMILLE';
  let code;
  do code = tete + '-' + Array.from(crypto.randomBytes(5), o => signes[o % signes.length]).join('');
  while (familles.has(code));
  return code;
}

function texte(c, cle) {
  if (typeof c[cle] !== 'string' || !c[cle].trim()) throw new Refus(400);
  return c[cle].trim();
}

function inscrire(c, code, role) {
  const email = texte(c, 'email').toLowerCase();
  const motDePasse = texte(c, 'motDePasse');
  if (motDePasse.length < 8) throw new Refus(400);
  if (parents.has(email)) throw new Refus(409);
  const sel = crypto.randomBytes(16).toString('hex');
  const p = { prenom: texte(c, 'prenom'), nom: (c.nom || '').trim(), email, sel, empreinte: empreinte(motDePasse, sel), role, code };
  parents.set(email, p);
  return p;
}

function session(p) {
  const jeton = crypto.randomBytes(24).toString('hex');
  sessions.set(jeton, p.email);
  const f = familles.get(p.code);
  return { jeton, prenom: p.prenom, familleNom: f.nom, familleCode: f.code };
}

const routes = {
  '/familles': c => {
    const nom = texte(c, 'nomFamille');
    const code = nouveauCode(nom);
    const p = inscrire(c, code, 'admin');
    const f = { nom, code };
    for (const t of TABLES) f[t] = new Map();
    familles.set(code, f);
    return session(p);
  },
  '/familles/rejoindre': c => {
    const code = texte(c, 'code').toUpperCase();
    if (!familles.has(code)) throw new Refus(404);
    return session(inscrire(c, code, 'parent'));
  },
  '/connexion': c => {
    const p = parents.get(texte(c, 'email').toLowerCase());
    const essai = texte(c, 'motDePasse');
    if (!p || !crypto.timingSafeEqual(Buffer.from(empreinte(essai, p.sel), 'hex'), Buffer.from(p.empreinte, 'hex'))) throw new Refus(401);
    return session(p);
  },
  // Reçoit les changements de l'app depuis son dernier échange, répond par toutes les données de la famille.
  '/synchro': (c, jeton) => {
    const p = parents.get(sessions.get(jeton));
    if (!p) throw new Refus(401);
    const f = familles.get(p.code);
    for (const t of TABLES) for (const o of c[t] || []) if (o && o.uuid) f[t].set(o.uuid, o);
    for (const s of c.suppressions || []) if (TABLES.includes(s.type)) f[s.type].delete(s.uuid);
    const reponse = {
      famille: { nom: f.nom, code: f.code },
      membres: [...parents.values()].filter(m => m.code === f.code).map(m => ({ prenom: m.prenom, email: m.email, role: m.role })),
    };
    for (const t of TABLES) reponse[t] = [...f[t].values()];
    return reponse;
  },
};

const serveur = http.createServer((req, res) => {
  let corps = '';
  req.setEncoding('utf8');
  req.on('data', morceau => { corps += morceau; });
  req.on('end', () => {
    let statut = 200, reponse;
    try {
      const route = req.method === 'POST' && routes[req.url];
      if (!route) throw new Refus(404);
      let c;
      try { c = JSON.parse(corps || '{}'); } catch (e) { throw new Refus(400); }
      reponse = route(c || {}, (req.headers.authorization || '').replace(/^Bearer /, ''));
    } catch (e) {
      if (!(e instanceof Refus)) console.error(e);
      statut = e instanceof Refus ? e.statut : 500;
      reponse = { erreur: statut };
    }
    res.writeHead(statut, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reponse));
  });
});

serveur.listen(Number(process.argv[2] || 8080), '127.0.0.1', () => console.log(serveur.address().port));
