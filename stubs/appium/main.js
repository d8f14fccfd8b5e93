// Stand-in for an Appium server and the device behind it, for running this library's mobile helpers
// where no Appium, Android SDK, emulator or iOS simulator can run. It is not Appium: it answers the
// JSON Wire Protocol commands that the library sends, on a screen read from the JSON file that the
// session's `app` capability names:
//   {"width": 1080, "height": 1920, "contexts": ["NATIVE_APP", "WEBVIEW_1"], "alert": "text",
//    "imeEngines": ["..."], "elements": [{"id": "ok", "text": "OK", "label": "OK",
//    "accessibilityId": "ok-button", "bounds": [x, y, width, height]}]}
// Every gesture, key code, script and IME switch is recorded in order; the page source returns the
// screen state with that record. Started by AppiumDriverLocalService as
// `node main.js --port 4723 --address 0.0.0.0`; it ends when the process that started it ends.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const arg = (name, fallback) => {
  const i = process.argv.indexOf(name);
  return i >= 0 ? process.argv[i + 1] : fallback;
};
const port = Number(arg('--port', 4723));
const address = arg('--address', '127.0.0.1');
const sessions = {};
let nextSession = 1;

// JSON Wire Protocol status codes
const NO_SUCH_ELEMENT = 7;
const UNKNOWN_COMMAND = 9;
const UNKNOWN_ERROR = 13;
const NO_ALERT = 27;
const INVALID_SELECTOR = 32;
const NO_SUCH_CONTEXT = 35;

class Failure extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

const fullMatch = (regex, value) => value != null && new RegExp(`^(?:${regex})$`).test(value);

// Returns the test for one locator strategy of the forms the library builds.
function matcher(using, value) {
  let m;
  switch (using) {
    case '-android uiautomator':
      // new UiSelector().text("…"), .textMatches("…"), or UiScrollable(...).scrollIntoView(new UiSelector().text("…"))
      m = /\.(text|textMatches)\("(.*)"\)\)?$/.exec(value);
      if (m) return m[1] === 'text' ? e => e.text === m[2] : e => fullMatch(m[2], e.text);
      break;
    case '-ios predicate string':
      m = /^label (==|MATCHES) '(.*)'$/.exec(value);
      if (m) return m[1] === '==' ? e => e.label === m[2] : e => fullMatch(m[2], e.label);
      break;
    case 'xpath':
      m = /^\/\/\*\[@label='(.*)'\]$/.exec(value);
      if (m) return e => e.label === m[1];
      break;
    case 'accessibility id':
    case 'name':
      return e => e.accessibilityId === value;
    case 'id':
      return e => e.id === value;
  }
  throw new Failure(INVALID_SELECTOR, `Unsupported locator: ${using} ${value}`);
}

function element(session, id) {
  const found = session.screen.elements.find(e => e.id === id);
  if (!found) throw new Failure(NO_SUCH_ELEMENT, `No element ${id}`);
  return found;
}

// One touch action as text, e.g. "press(element=ok,x=1,y=2)".
function describe(action) {
  const options = action.options || {};
  const values = ['element', 'x', 'y', 'ms', 'duration', 'count']
    .filter(key => options[key] !== undefined)
    .map(key => `${key}=${options[key]}`);
  return `${action.action}(${values.join(',')})`;
}

const sessionCommands = [
  ['GET', /^$/, s => s.capabilities],
  ['DELETE', /^$/, s => { delete sessions[s.id]; return null; }],
  ['POST', /^\/window\/[^/]+\/maximize$/, () => null],
  ['GET', /^\/window\/[^/]+\/size$/, s => ({width: s.screen.width, height: s.screen.height})],
  ['GET', /^\/source$/, s => JSON.stringify(Object.assign({}, s.screen, {context: s.context, record: s.record}))],
  ['POST', /^\/elements?$/, (s, body, m) => {
    const test = matcher(body.using, body.value);
    const found = s.screen.elements.filter(e => test(e)).map(e => ({ELEMENT: e.id}));
    if (m[0] === '/elements') return found;
    if (!found.length) throw new Failure(NO_SUCH_ELEMENT, `No element for ${body.using} ${body.value}`);
    return found[0];
  }],
  ['GET', /^\/element\/([^/]+)\/text$/, (s, body, m) => {
    const found = element(s, m[1]);
    return found.text !== undefined ? found.text : found.label;
  }],
  ['GET', /^\/element\/([^/]+)\/name$/, (s, body, m) => element(s, m[1]).type || null],
  ['GET', /^\/element\/([^/]+)\/attribute\/([^/]+)$/, (s, body, m) => {
    const value = element(s, m[1])[m[2]];
    return value === undefined ? null : String(value);
  }],
  ['GET', /^\/element\/([^/]+)\/(displayed|enabled)$/, (s, body, m) => !!element(s, m[1])],
  ['GET', /^\/element\/([^/]+)\/location$/, (s, body, m) => {
    const bounds = element(s, m[1]).bounds || [0, 0, 0, 0];
    return {x: bounds[0], y: bounds[1]};
  }],
  ['GET', /^\/element\/([^/]+)\/size$/, (s, body, m) => {
    const bounds = element(s, m[1]).bounds || [0, 0, 0, 0];
    return {width: bounds[2], height: bounds[3]};
  }],
  ['POST', /^\/element\/([^/]+)\/click$/, (s, body, m) => { element(s, m[1]); return null; }],
  ['POST', /^\/element\/([^/]+)\/clear$/, (s, body, m) => { element(s, m[1]).text = ''; return null; }],
  ['POST', /^\/element\/([^/]+)\/value$/, (s, body, m) => {
    const target = element(s, m[1]);
    target.text = (target.text || '') + [].concat(body.value).join('');
    return null;
  }],
  ['GET', /^\/contexts$/, s => s.screen.contexts],
  ['GET', /^\/context$/, s => s.context],
  ['POST', /^\/context$/, (s, body) => {
    if (!s.screen.contexts.includes(body.name)) {
      throw new Failure(NO_SUCH_CONTEXT, `No context ${body.name}`);
    }
    s.context = body.name;
    return null;
  }],
  ['POST', /^\/execute$/, (s, body) => { s.record.push(`script(${body.script} ${JSON.stringify(body.args)})`); return null; }],
  ['GET', /^\/alert_text$/, s => alert(s)],
  ['POST', /^\/(accept|dismiss)_alert$/, (s, body, m) => { alert(s); s.screen.alert = null; s.record.push(`${m[1]}Alert`); return null; }],
  ['POST', /^\/appium\/device\/press_keycode$/, (s, body) => { s.record.push(`keycode(${body.keycode})`); return null; }],
  ['GET', /^\/ime\/available_engines$/, s => s.screen.imeEngines || []],
  ['POST', /^\/ime\/activate$/, (s, body) => { s.record.push(`ime(${body.engine})`); return null; }],
  ['POST', /^\/touch\/perform$/, (s, body) => { s.record.push(body.actions.map(describe).join(' ')); return null; }],
  ['POST', /^\/touch\/multi\/perform$/, (s, body) => {
    s.record.push(`multi[${body.actions.map(chain => chain.map(describe).join(' ')).join(' | ')}]`);
    return null;
  }],
];

function alert(session) {
  if (!session.screen.alert) throw new Failure(NO_ALERT, 'No alert is open');
  return session.screen.alert;
}

function newSession(body) {
  const capabilities = Object.assign({}, body.desiredCapabilities,
    body.capabilities && body.capabilities.alwaysMatch);
  if (!capabilities.app) throw new Failure(UNKNOWN_ERROR, 'The app capability must name a screen JSON file');
  const screen = JSON.parse(fs.readFileSync(path.resolve(capabilities.app), 'utf8'));
  screen.elements = screen.elements || [];
  screen.contexts = screen.contexts || ['NATIVE_APP'];
  const id = String(nextSession++);
  sessions[id] = {id, capabilities, screen, context: 'NATIVE_APP', record: []};
  return {sessionId: id, status: 0, value: capabilities};
}

function handle(method, url, body) {
  const route = url.replace(/^\/wd\/hub/, '');
  if (method === 'GET' && route === '/status') return {status: 0, value: {build: {version: 'stub'}}};
  if (method === 'POST' && route === '/session') return newSession(body);
  const m = /^\/session\/([^/]+)(.*)$/.exec(route);
  const session = m && sessions[m[1]];
  if (session) {
    for (const [verb, pattern, command] of sessionCommands) {
      const found = method === verb && pattern.exec(m[2]);
      if (found) {
        const value = command(session, body, found);
        return {sessionId: m[1], status: 0, value: value === undefined ? null : value};
      }
    }
  }
  throw new Failure(UNKNOWN_COMMAND, `Unknown command ${method} ${url}`);
}

http.createServer((request, response) => {
  let text = '';
  request.on('data', chunk => { text += chunk; });
  request.on('end', () => {
    console.log(`${request.method} ${request.url} ${text}`);
    let answer;
    let code = 200;
    try {
      answer = handle(request.method, request.url, text ? JSON.parse(text) : {});
    } catch (e) {
      code = e.status === UNKNOWN_COMMAND ? 404 : 500;
      answer = {status: e.status || UNKNOWN_ERROR, value: {message: e.message}};
    }
    response.writeHead(code, {'Content-Type': 'application/json; charset=utf-8'});
    response.end(JSON.stringify(answer));
  });
}).listen(port, address, () => console.log(`Appium stand-in listening on ${address}:${port}`));

// Ends with the process that started it, so no server outlives the test run.
const parent = process.ppid;
setInterval(() => {
  if (process.ppid !== parent) process.exit(0);
}, 100);
