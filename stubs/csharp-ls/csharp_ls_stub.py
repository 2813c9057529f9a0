#!/usr/bin/env python3
# A stand-in for a real C# language server, for machines where none can be installed. It speaks
# LSP over stdio (Content-Length framing), reads the workspace's .cs files with a small tokenizer
# and brace-matching declaration parser, and answers what Meltenia's C# parser asks for:
# initialize, shutdown, exit, hierarchical textDocument/documentSymbol, textDocument/references
# and textDocument/implementation. Every other notification is ignored and every other request
# is refused with MethodNotFound.
#
# It has no type checker: references are the uses of a name (identifiers outside comments and
# strings that declare nothing), implementations are the types that name a type in their base
# list. Python 3 standard library only.

import json
import os
import sys
from bisect import bisect_left, bisect_right
from pathlib import Path
from urllib.parse import unquote, urlparse

# LSP SymbolKind values
NAMESPACE, CLASS, METHOD, PROPERTY, FIELD, CONSTRUCTOR, ENUM, INTERFACE = 3, 5, 6, 7, 8, 9, 10, 11
CONSTANT, ENUM_MEMBER, STRUCT, EVENT, OPERATOR = 14, 22, 23, 24, 25

TYPE_KINDS = {'class': CLASS, 'interface': INTERFACE, 'struct': STRUCT, 'enum': ENUM, 'record': CLASS}
MODIFIERS = {'public', 'private', 'protected', 'internal', 'static', 'extern', 'unsafe', 'file',
             'abstract', 'sealed', 'virtual', 'override', 'readonly', 'const', 'volatile', 'new',
             'partial', 'async', 'required', 'ref', 'fixed', 'implicit', 'explicit'}
KEYWORDS = MODIFIERS | set(TYPE_KINDS) | {
    'namespace', 'using', 'operator', 'event', 'delegate', 'this', 'base', 'where', 'void', 'return',
    'get', 'set', 'init', 'add', 'remove', 'value', 'var', 'null', 'true', 'false', 'typeof', 'is', 'as'}
TWO_CHAR_OPS = {'=>', '==', '!=', '<=', '>=', '+=', '-=', '*=', '/=', '%=', '&=', '|=', '^=', '??',
                '::', '&&', '||', '++', '--', '?.', '->'}
OPEN, CLOSE = '([{', ')]}'


class Token:
    __slots__ = ('text', 'start', 'end', 'ident')

    def __init__(self, text, start, end, ident):
        self.text, self.start, self.end, self.ident = text, start, end, ident


class Symbol:
    def __init__(self, name, kind, start, end, sel_start, sel_end, children=(), bases=()):
        self.name, self.kind = name, kind
        self.start, self.end = start, end  # offsets of the whole declaration
        self.sel_start, self.sel_end = sel_start, sel_end  # offsets of the identifier
        self.children, self.bases = list(children), list(bases)

    def walk(self):
        yield self
        for c in self.children:
            yield from c.walk()


# ---------------------------------------------------------------------------------------------------
# Tokenizer: identifiers, numbers and punctuation; comments, strings, characters and preprocessor
# lines are skipped.

def skip_string(text, i):
    """Returns the offset after the string literal (with its $/@ prefix) that starts at i."""
    n = len(text)
    dollars = 0
    verbatim = False
    while i < n and text[i] in '$@':
        dollars += text[i] == '$'
        verbatim |= text[i] == '@'
        i += 1
    quotes = 0
    while i + quotes < n and text[i + quotes] == '"':
        quotes += 1
    if quotes >= 3 and not verbatim:  # raw string literal: ends at the same run of quotes
        end = text.find('"' * quotes, i + quotes)
        return n if end < 0 else end + quotes
    if quotes == 2 and not verbatim:  # empty string
        return i + 2
    i += 1
    while i < n:
        c = text[i]
        if verbatim and c == '"':
            if i + 1 < n and text[i + 1] == '"':
                i += 2
                continue
            return i + 1
        if not verbatim and c == '\\':
            i += 2
            continue
        if not verbatim and c in '\r\n':
            return i
        if c == '"':
            return i + 1
        if dollars and c == '{':
            if i + 1 < n and text[i + 1] == '{':
                i += 2
                continue
            i = skip_interpolation(text, i + 1)
            continue
        i += 1
    return n


def skip_interpolation(text, i):
    """Skips an interpolated expression up to and including its closing brace."""
    depth, n = 1, len(text)
    while i < n:
        c = text[i]
        if c == '"' or (c in '$@' and text[i + 1:i + 2] in ('"', '$', '@')):
            i = skip_string(text, i)
            continue
        if c == "'":
            i = skip_char(text, i)
            continue
        if c == '{':
            depth += 1
        elif c == '}':
            depth -= 1
            if depth == 0:
                return i + 1
        i += 1
    return n


def skip_char(text, i):
    i += 1
    while i < len(text) and text[i] not in "'\r\n":
        i += 2 if text[i] == '\\' else 1
    return i + 1


def tokenize(text):
    tokens, i, n = [], 0, len(text)
    line_start = True  # only whitespace since the last line break
    while i < n:
        c = text[i]
        if c in '\r\n':
            line_start = True
            i += 1
            continue
        if c.isspace():
            i += 1
            continue
        if c == '#' and line_start:  # preprocessor directive
            while i < n and text[i] not in '\r\n':
                i += 1
            continue
        line_start = False
        if text.startswith('//', i):
            while i < n and text[i] not in '\r\n':
                i += 1
        elif text.startswith('/*', i):
            end = text.find('*/', i + 2)
            i = n if end < 0 else end + 2
        elif c == '"' or (c in '$@' and text[i + 1:i + 2] in ('"', '$', '@')):
            i = skip_string(text, i)
        elif c == "'":
            i = skip_char(text, i)
        elif c.isalpha() or c == '_' or (c == '@' and i + 1 < n and (text[i + 1].isalpha() or text[i + 1] == '_')):
            start = i
            i += 1
            while i < n and (text[i].isalnum() or text[i] == '_'):
                i += 1
            word = text[start:i].lstrip('@')
            # a verbatim identifier (@class) is never a keyword
            tokens.append(Token(word, start + (text[start] == '@'), i, text[start] == '@' or word not in KEYWORDS))
        elif c.isdigit():
            start = i
            while i < n and (text[i].isalnum() or text[i] in '_.'):
                i += 1
            tokens.append(Token(text[start:i], start, i, False))
        else:
            op = text[i:i + 2] if text[i:i + 2] in TWO_CHAR_OPS else c
            tokens.append(Token(op, i, i + len(op), False))
            i += len(op)
    return tokens


def match_brackets(tokens):
    """Maps the index of every bracket to the index of its partner."""
    match, stack = {}, []
    for k, t in enumerate(tokens):
        if t.text in OPEN:
            stack.append(k)
        elif t.text in CLOSE:
            opener = OPEN[CLOSE.index(t.text)]
            while stack and tokens[stack[-1]].text != opener:
                stack.pop()
            if stack:
                o = stack.pop()
                match[o], match[k] = k, o
    return match


# ---------------------------------------------------------------------------------------------------
# Declaration parser: namespaces (with a body or file-scoped), types, and the members of types.
# Member bodies are skipped by brace matching.

class Parser:
    def __init__(self, tokens):
        self.t = tokens
        self.match = match_brackets(tokens)

    def skip(self, k):
        """Index after the token at k, jumping over a bracket group that opens there."""
        return self.match.get(k, len(self.t) - 1) + 1 if self.t[k].text in OPEN else k + 1

    def header_end(self, i, end):
        """Index of the first '{', ';', '=>' or '=' outside brackets, or end."""
        while i < end and self.t[i].text not in ('{', ';', '=>', '=', '}'):
            i = self.skip(i)
        return min(i, end)

    def statement_end(self, i, end):
        """Index of the ';' that ends the statement at i (outside brackets), or end."""
        while i < end and self.t[i].text != ';':
            i = self.skip(i)
        return min(i, end)

    def top_level(self, i, j):
        """Indexes between i and j outside brackets (a bracket group yields its opener)."""
        while i < j:
            yield i
            i = self.skip(i)

    def parse(self, i, end, type_name=None):
        symbols = []
        while i < end:
            t = self.t[i]
            if t.text in (';', '}'):
                i += 1
                continue
            start = i
            while i < end and self.t[i].text == '[':  # attributes
                i = self.skip(i)
            if i >= end:
                break
            j = self.header_end(i, end)
            words = [self.t[k].text for k in self.top_level(i, j)]
            if words[:1] in (['using'], ['global']) or words[:2] == ['extern', 'alias']:
                i = self.statement_end(i, end) + 1
            elif 'namespace' in words:
                i = self.namespace(start, i, j, end, symbols)
            elif self.type_keyword(i, j) is not None:
                i = self.type_declaration(start, i, j, end, symbols)
            elif type_name is None or 'delegate' in words:
                # top-level statements and delegates declare nothing reported here
                i = (self.match.get(j, end) if j < end and self.t[j].text == '{' else self.statement_end(i, end)) + 1
            else:
                i = self.member(start, i, j, end, type_name, symbols)
        return symbols

    def namespace(self, start, i, j, end, symbols):
        names = [k for k in self.top_level(i, j) if self.t[k].text not in MODIFIERS | {'namespace'}]
        if not names:
            return j + 1
        first, last = self.t[names[0]], self.t[names[-1]]
        name = ''.join(self.t[k].text for k in names)
        if j < end and self.t[j].text == '{':
            close = self.match.get(j, end)
            children = self.parse(j + 1, close, None)
            symbols.append(Symbol(name, NAMESPACE, self.t[start].start, self.t[min(close, end - 1)].end,
                                  first.start, last.end, children))
            return close + 1
        # file-scoped: everything after it up to the end belongs to it
        children = self.parse(j + 1, end, None)
        symbols.append(Symbol(name, NAMESPACE, self.t[start].start, self.t[end - 1].end, first.start, last.end, children))
        return end

    def type_keyword(self, i, j):
        for k in self.top_level(i, j):
            text = self.t[k].text
            if text == '(':
                return None
            if text in TYPE_KINDS and k + 1 < j and (self.t[k + 1].ident or self.t[k + 1].text in ('class', 'struct')):
                return k
        return None

    def type_declaration(self, start, i, j, end, symbols):
        k = self.type_keyword(i, j)
        keyword = self.t[k].text
        if keyword == 'record' and self.t[k + 1].text in ('class', 'struct'):
            k += 1
            kind = STRUCT if self.t[k].text == 'struct' else CLASS
        else:
            kind = TYPE_KINDS[keyword]
        name_token = self.t[k + 1]
        bases = self.base_list(k + 2, j)
        if j < end and self.t[j].text == '{':
            close = self.match.get(j, end)
            if kind == ENUM:
                children = self.enum_members(j + 1, close)
            else:
                children = self.parse(j + 1, close, name_token.text)
        else:
            close = self.statement_end(j, end)
            children = []
        last = self.t[min(close, end - 1)]
        symbols.append(Symbol(name_token.text, kind, self.t[start].start, last.end,
                              name_token.start, name_token.end, children, bases))
        return close + 1

    def base_list(self, k, j):
        """Simple names of the types listed after ':' in a type header."""
        angle, bases, current, in_list = 0, [], None, False
        for m in self.top_level(k, j):
            text = self.t[m].text
            if text == '<':
                angle += 1
            elif text == '>':
                angle -= 1
            elif angle == 0 and text == ':' and not in_list:
                in_list = True
            elif angle == 0 and in_list and text == 'where':
                break
            elif angle == 0 and in_list and text == ',':
                bases.append(current)
                current = None
            elif angle == 0 and in_list and self.t[m].ident:
                current = text  # the last identifier of a qualified name
        if current:
            bases.append(current)
        return [b for b in bases if b]

    def enum_members(self, i, end):
        members = []
        while i < end:
            start = i
            while i < end and self.t[i].text == '[':
                i = self.skip(i)
            stop = i
            while stop < end and self.t[stop].text != ',':
                stop = self.skip(stop)
            stop = min(stop, end)
            if i < stop and self.t[i].ident:
                members.append(Symbol(self.t[i].text, ENUM_MEMBER, self.t[start].start, self.t[stop - 1].end,
                                      self.t[i].start, self.t[i].end))
            i = stop + 1
        return members

    def member(self, start, i, j, end, type_name, symbols):
        positions = list(self.top_level(i, j))
        words = [self.t[k].text for k in positions]
        stop = self.t[j].text if j < end else ';'
        if 'event' not in words:
            paren = self.parameter_list(positions)
            if paren is not None:
                return self.method(start, i, paren, j, end, type_name, symbols)
            if 'this' in words and stop in ('{', '=>'):  # indexer
                this = positions[words.index('this')]
                return self.property(start, 'this[]', self.t[this], j, end, symbols)
            if stop in ('{', '=>'):
                name = self.last_identifier(i, j)
                return self.property(start, name.text, name, j, end, symbols) if name else j + 1
        # fields and events: one symbol per declarator
        close = self.statement_end(i, end)
        kind = EVENT if 'event' in words else CONSTANT if 'const' in words else FIELD
        if stop == '{':  # event with accessors
            name = self.last_identifier(i, j)
            close = self.match.get(j, end)
            if name:
                symbols.append(Symbol(name.text, kind, self.t[start].start, self.t[close].end, name.start, name.end))
            return close + 1
        for name in self.declarators(i, close):
            symbols.append(Symbol(name.text, kind, self.t[start].start, self.t[min(close, end - 1)].end,
                                  name.start, name.end))
        return close + 1

    def parameter_list(self, positions):
        """Position of the '(' that opens a parameter list: the first one preceded by a name."""
        for n, k in enumerate(positions):
            if self.t[k].text != '(' or n == 0:
                continue
            before = self.t[positions[n - 1]]
            if before.ident or before.text == '>' or (before.text not in MODIFIERS and 'operator' in
                                                      [self.t[p].text for p in positions[:n]]):
                return k
        return None

    def method(self, start, i, paren, j, end, type_name, symbols):
        words = [self.t[p].text for p in self.top_level(i, paren)]
        if 'operator' in words:
            op = i + words.index('operator') + 1  # no brackets come before the operator's symbol
            return self.routine(start, 'operator ' + ''.join(words[words.index('operator') + 1:]),
                                OPERATOR, self.t[op], j, end, symbols)
        # the name is just before the parameter list, or before its type parameters
        k = paren - 1
        if self.t[k].text == '>':
            depth = 0
            while k > i:
                depth += {'>': 1, '<': -1}.get(self.t[k].text, 0)
                k -= 1
                if depth == 0:
                    break
        name = self.t[k]
        before = [self.t[p].text for p in self.top_level(i, k)]
        if name.text == type_name and all(w in MODIFIERS for w in before):
            name_text, kind = name.text, CONSTRUCTOR
        elif before and before[-1] == '~':
            name_text, kind = '~' + name.text, METHOD
        else:
            name_text, kind = name.text, METHOD
        return self.routine(start, name_text, kind, name, j, end, symbols)

    def routine(self, start, name_text, kind, name, j, end, symbols):
        """A method, constructor or operator whose header ends at j, with its body if it has one."""
        if j < end and self.t[j].text == '{':
            close = self.match.get(j, end)
        else:
            close = self.statement_end(j, end)
        symbols.append(Symbol(name_text, kind, self.t[start].start, self.t[min(close, end - 1)].end, name.start, name.end))
        return close + 1

    def property(self, start, name_text, name, j, end, symbols):
        if self.t[j].text == '{':
            close = self.match.get(j, end)
            if close + 1 < end and self.t[close + 1].text == '=':  # initializer
                close = self.statement_end(close + 1, end)
        else:
            close = self.statement_end(j, end)
        symbols.append(Symbol(name_text, PROPERTY, self.t[start].start, self.t[min(close, end - 1)].end,
                              name.start, name.end))
        return close + 1

    def last_identifier(self, i, j):
        names = [self.t[k] for k in self.top_level(i, j) if self.t[k].ident]
        return names[-1] if names else None

    def declarators(self, i, close):
        """Names of the variables declared by a field statement."""
        names, angle, k, initializer = [], 0, i, False
        while k < close:
            text = self.t[k].text
            if not initializer and text == '<':
                angle += 1
            elif not initializer and text == '>':
                angle -= 1
            elif angle == 0 and text in ('=', ','):
                if not initializer and k > i and self.t[k - 1].ident:
                    names.append(self.t[k - 1])
                initializer = text == '='
            k = self.skip(k)
        if not initializer and close > i and self.t[close - 1].ident:
            names.append(self.t[close - 1])
        return names


# ---------------------------------------------------------------------------------------------------
# Workspace index

class Document:
    def __init__(self, path):
        self.path = path
        self.uri = Path(path).as_uri()
        raw = Path(path).read_bytes()
        try:
            self.text = raw.decode('utf-8-sig')
        except UnicodeDecodeError:
            self.text = raw.decode('latin-1')
        self.tokens = tokenize(self.text)
        self.symbols = Parser(self.tokens).parse(0, len(self.tokens)) if self.tokens else []
        self.declarations = [s for top in self.symbols for s in top.walk()]
        # offsets of identifiers that declare something (each part of a dotted namespace name too)
        starts = [t.start for t in self.tokens]
        self.declared = set()
        for s in self.declarations:
            k = bisect_left(starts, s.sel_start)
            while k < len(starts) and starts[k] < s.sel_end:
                self.declared.add(starts[k])
                k += 1
        self.line_starts = [0] + [k + 1 for k, c in enumerate(self.text)
                                  if c == '\n' or (c == '\r' and self.text[k + 1:k + 2] != '\n')]

    def position(self, offset):
        line = bisect_right(self.line_starts, offset) - 1
        prefix = self.text[self.line_starts[line]:offset]
        return {'line': line, 'character': len(prefix.encode('utf-16-le')) // 2}

    def offset(self, position):
        line = min(position['line'], len(self.line_starts) - 1)
        start = self.line_starts[line]
        units, k = 0, start
        while k < len(self.text) and units < position['character'] and self.text[k] not in '\r\n':
            units += 2 if ord(self.text[k]) > 0xFFFF else 1
            k += 1
        return k

    def range(self, start, end):
        return {'start': self.position(start), 'end': self.position(end)}

    def location(self, start, end):
        return {'uri': self.uri, 'range': self.range(start, end)}

    def lsp_symbol(self, s):
        return {'name': s.name, 'kind': s.kind, 'range': self.range(s.start, s.end),
                'selectionRange': self.range(s.sel_start, s.sel_end),
                'children': [self.lsp_symbol(c) for c in s.children]}


class Workspace:
    def __init__(self):
        self.roots = []
        self.documents = None

    def all(self):
        if self.documents is None:
            self.documents = {}
            for root in self.roots:
                for folder, dirs, files in os.walk(root):
                    dirs[:] = sorted(d for d in dirs if not d.startswith('.'))
                    for f in sorted(files):
                        if f.endswith('.cs'):
                            self.document(os.path.join(folder, f))
        return self.documents.values()

    def document(self, path):
        if self.documents is None:
            self.all()
        path = os.path.normpath(path)
        if path not in self.documents:
            self.documents[path] = Document(path)
        return self.documents[path]

    def at(self, params):
        """The document, and the declaration or identifier at the request's position."""
        doc = self.document(uri_to_path(params['textDocument']['uri']))
        offset = doc.offset(params['position'])
        for s in doc.declarations:
            if s.sel_start <= offset < s.sel_end or s.sel_start == offset:
                return doc, s, s.name
        for t in doc.tokens:
            if t.ident and t.start <= offset < t.end:
                return doc, None, t.text
        return doc, None, None

    def references(self, params):
        doc, target, name = self.at(params)
        if name is None:
            return []
        result = []
        if target is not None and params.get('context', {}).get('includeDeclaration'):
            result.append(doc.location(target.sel_start, target.sel_end))
        if target is not None and target.kind == CONSTRUCTOR:
            name = target.name
        for d in self.all():
            for n, t in enumerate(d.tokens):
                if t.text != name or not t.ident or t.start in d.declared:
                    continue
                # a constructor is used where its class is instantiated
                if target is not None and target.kind == CONSTRUCTOR and (n == 0 or d.tokens[n - 1].text != 'new'):
                    continue
                result.append(d.location(t.start, t.end))
        return result

    def implementations(self, params):
        doc, target, name = self.at(params)
        if name is None or (target is not None and target.kind not in (CLASS, INTERFACE, STRUCT)):
            return []
        return [d.location(s.sel_start, s.sel_end) for d in self.all() for s in d.declarations
                if name in s.bases and s is not target]


def uri_to_path(uri):
    return unquote(urlparse(uri).path)


# ---------------------------------------------------------------------------------------------------
# LSP over stdio

def read_message(stream):
    length = None
    while True:
        line = stream.readline()
        if not line:
            return None
        line = line.strip()
        if not line:
            break
        key, _, value = line.decode('ascii').partition(':')
        if key.strip().lower() == 'content-length':
            length = int(value)
    return json.loads(stream.read(length).decode('utf-8')) if length is not None else {}


def write_message(stream, message):
    body = json.dumps(message, separators=(',', ':')).encode('utf-8')
    stream.write(b'Content-Length: %d\r\n\r\n' % len(body) + body)
    stream.flush()


def main():
    workspace = Workspace()
    shut_down = False
    source, sink = sys.stdin.buffer, sys.stdout.buffer
    while True:
        message = read_message(source)
        if message is None:
            return 0 if shut_down else 1
        method, params = message.get('method'), message.get('params') or {}
        if method == 'exit':
            return 0 if shut_down else 1
        if 'id' not in message or method is None:
            continue  # notifications (initialized, didOpen, didClose, ...) and responses
        reply = {'jsonrpc': '2.0', 'id': message['id']}
        try:
            if method == 'initialize':
                folders = params.get('workspaceFolders') or []
                uris = [f['uri'] for f in folders] or ([params['rootUri']] if params.get('rootUri') else [])
                workspace.roots = [uri_to_path(u) for u in uris] or [params.get('rootPath') or os.getcwd()]
                reply['result'] = {'capabilities': {'textDocumentSync': {'openClose': True, 'change': 0},
                                                    'documentSymbolProvider': True, 'referencesProvider': True,
                                                    'implementationProvider': True},
                                   'serverInfo': {'name': 'csharp-ls-stub'}}
            elif method == 'shutdown':
                shut_down = True
                reply['result'] = None
            elif method == 'textDocument/documentSymbol':
                doc = workspace.document(uri_to_path(params['textDocument']['uri']))
                reply['result'] = [doc.lsp_symbol(s) for s in doc.symbols]
            elif method == 'textDocument/references':
                reply['result'] = workspace.references(params)
            elif method == 'textDocument/implementation':
                reply['result'] = workspace.implementations(params)
            else:
                reply['error'] = {'code': -32601, 'message': 'Method not found: ' + method}
        except Exception as e:  # answer, so that the client does not wait forever
            reply['error'] = {'code': -32603, 'message': '%s: %s' % (type(e).__name__, e)}
        write_message(sink, reply)


if __name__ == '__main__':
    sys.exit(main())
