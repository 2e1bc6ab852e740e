// Stand-in for the tracker server that SyncWorker posts to, which can't be had here.
// It serves POST /api.php?action=sync as SyncWorker calls it: it keeps each device's track points,
// relays a sync's outbox messages to the other devices that sync with the same X-Group-Token, and
// answers {"status":"ack","inbox":[...]} with the messages waiting for that device.
// Start: node stubs/tracker-server.js PORT   (listens on 127.0.0.1; prints one line per sync)
'use strict';
const http = require('http');

const port = Number(process.argv[2]);
const tracks = new Map();  // device token -> track points received
const groups = new Map();  // group token -> messages sent to the group, oldest first
const read = new Map();    // device token + group token -> how many of the group's messages it has had

function answer(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function isObject(value) {
  return value !== null && typeof value === 'object' && !Array.isArray(value);
}

function sync(device, group, body) {
  const points = body.tracks || [];
  const outbox = body.outbox || [];
  if (!Array.isArray(points) || !points.every(isObject) || !Array.isArray(outbox)) {
    console.log(`rejected device=${device}: tracks must be an array of points, outbox an array`);
    return [400, { status: 'error', error: 'tracks must be an array of points, outbox an array' }];
  }
  tracks.set(device, (tracks.get(device) || []).concat(points));
  let inbox = [];
  if (group) {
    const log = groups.get(group) || [];
    const key = device + '\n' + group;
    inbox = log.slice(read.get(key) || 0);  // its own messages all stand before its count
    outbox.forEach((message) => log.push(Object.assign({}, isObject(message) ? message : { text: message }, { from: device })));
    groups.set(group, log);
    read.set(key, log.length);
  }
  console.log(`sync device=${device} group=${group || '-'} battery=${body.battery} mode=${body.starlink_mode}` +
      ` points=${points.length} kept=${tracks.get(device).length} outbox=${outbox.length} inbox=${inbox.length}`);
  return [200, { status: 'ack', inbox }];
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method !== 'POST' || url.pathname !== '/api.php' || url.searchParams.get('action') !== 'sync') {
    return answer(res, 404, { status: 'error', error: 'not found' });
  }
  const device = req.headers['x-device-token'];
  if (!device) {
    return answer(res, 401, { status: 'error', error: 'X-Device-Token missing' });
  }
  let text = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let body;
    try {
      body = JSON.parse(text);
    } catch (e) {
      return answer(res, 400, { status: 'error', error: 'body is not JSON' });
    }
    answer(res, ...(isObject(body) ? sync(device, req.headers['x-group-token'], body) : [400, { status: 'error', error: 'body is not an object' }]));
  });
}).listen(port, '127.0.0.1', () => console.log(`tracker stub listening on 127.0.0.1:${port}`));
