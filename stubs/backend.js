// Stand-in for the app's web backend (https://assistant.example), which can't be had here.
// A plain HTTP server on this machine: POST /api/chat answers with text/event-stream built from
// the request it got (message, mode, history, loc): a route, a start and a done step, one part
// whose answer, sources and follow-ups come from that input, and done. It does no more.
// Run: node stubs/backend.js [port]   (default 8787, loopback only)
const http = require('http');

const port = Number(process.argv[2] || 8787);

function events(body) {
  const message = String(body.message || '').trim();
  const mode = body.mode || 'hamechi';
  const history = Array.isArray(body.history) ? body.history : [];
  const asked = history.filter((h) => h.role === 'user').map((h) => h.content);
  const lines = [`پاسخ به «${message}»`];
  if (mode !== 'hamechi') lines.push(`- موضوع: ${mode}`);
  if (asked.length) lines.push(`- پیش از این پرسیدید: ${asked.join('، ')}`);
  if (Array.isArray(body.loc)) lines.push(`- موقعیت شما: ${body.loc.join('، ')}`);
  const part = {
    id: 'p1',
    task: message,
    flows: [{ id: mode, title: 'جست‌وجو', icon: 'search' }],
    answer: lines.join('\n'),
    sources: [{ name: 'نمونه', url: `https://example.com/search?q=${encodeURIComponent(message)}` }],
    followups: [`${message} ارزون‌تر`, `${message} نزدیک من`],
  };
  return [
    ['route', { kind: 'parts', parts: [{ id: part.id, task: part.task, flows: part.flows }] }],
    ['step', { part: part.id, label: `در حال جست‌وجوی «${message}»`, site: 'نمونه', status: 'start' }],
    ['step', { part: part.id, label: `در حال جست‌وجوی «${message}»`, site: 'نمونه', status: 'done' }],
    ['part', part],
    ['done', { kind: 'parts', parts: [part], ms: 1 }],
  ];
}

http.createServer((req, res) => {
  if (req.method !== 'POST' || req.url !== '/api/chat') {
    res.writeHead(404, { 'Content-Type': 'text/plain' }).end('not found');
    return;
  }
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let body;
    try { body = JSON.parse(raw); } catch (e) {
      res.writeHead(400, { 'Content-Type': 'application/json' }).end(JSON.stringify({ message: 'bad json' }));
      return;
    }
    res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
    for (const [event, data] of events(body)) res.write(`event: ${event}\ndata: ${JSON.stringify(data)}\n\n`);
    res.end();
  });
}).listen(port, '127.0.0.1', () => console.log(`backend stand-in on http://127.0.0.1:${port}`));
