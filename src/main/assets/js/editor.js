/*
 * Writing helpers, run before each editor call; they stand on window.__ke:
 *   list()                 numbers the visible writing fields (inputs, text areas and editable
 *                          blocks such as Instagram comments and DMs, Notion blocks, cafe replies)
 *                          and lists them as "[n] kind label: text"
 *   insert(n, text, opts)  puts text into field n; opts.mode "paste" (default) pastes it whole,
 *                          "type" enters it line by line; opts.clear empties the field first
 *   pasteActive(text, html) pastes into the focused field
 *   notionEnd()            puts the caret on an empty block at the end of the open Notion page
 *   naver({title, body, tags}) fills Naver's SmartEditor (blog and cafe writing pages)
 * The methods answer JSON text with "ok" (naver: "title", "body", "tags").
 * Nothing here presses a publish, save or send button.
 */
(function () {
  var line = function (s) { return String(s || '').replace(/\s+/g, ' ').trim(); };
  var visible = function (e) {
    var r = e.getBoundingClientRect();
    return r.width > 2 && r.height > 2 && getComputedStyle(e).visibility !== 'hidden' && getComputedStyle(e).display !== 'none';
  };
  var editable = function (e) { return e && (e.isContentEditable || e.getAttribute('contenteditable') === 'true'); };
  var esc = function (s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); };

  // A little markdown to HTML for editors that take pasted HTML: ## headings, - lists, **bold**, paragraphs.
  function html(md) {
    var out = [], list = false;
    String(md).split('\n').forEach(function (l) {
      var m;
      var inline = function (s) { return esc(s).replace(/\*\*(.+?)\*\*/g, '<b>$1</b>'); };
      if ((m = l.match(/^\s*[-*]\s+(?:\[[ xX]\]\s*)?(.*)$/))) {
        if (!list) { out.push('<ul>'); list = true; }
        out.push('<li>' + inline(m[1]) + '</li>');
        return;
      }
      if (list) { out.push('</ul>'); list = false; }
      if ((m = l.match(/^\s*(#{1,3})\s+(.*)$/))) out.push('<h' + (m[1].length + 1) + '>' + inline(m[2]) + '</h' + (m[1].length + 1) + '>');
      else if (l.trim()) out.push('<p>' + inline(l) + '</p>');
      else out.push('<p><br></p>');
    });
    if (list) out.push('</ul>');
    return out.join('');
  }

  function setValue(e, value) {
    var proto = e.tagName === 'TEXTAREA' ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
    Object.getOwnPropertyDescriptor(proto, 'value').set.call(e, value);
    e.dispatchEvent(new Event('input', { bubbles: true }));
    e.dispatchEvent(new Event('change', { bubbles: true }));
  }

  function caretToEnd(e) {
    e.focus();
    var r = document.createRange();
    r.selectNodeContents(e);
    r.collapse(false);
    var s = window.getSelection();
    s.removeAllRanges();
    s.addRange(r);
  }

  // Pastes into an editable element; when the page does not take the paste, the text is inserted.
  function paste(e, text, markup) {
    if (!editable(e)) {
      setValue(e, (e.value || '') + text);
      return 'value';
    }
    var taken = false;
    try {
      var data = new DataTransfer();
      data.setData('text/plain', text);
      if (markup) data.setData('text/html', markup);
      var ev = new ClipboardEvent('paste', { clipboardData: data, bubbles: true, cancelable: true });
      e.dispatchEvent(ev);
      taken = ev.defaultPrevented;
    } catch (x) {}
    if (taken) return 'paste';
    document.execCommand('insertText', false, text);
    return 'insert';
  }

  function enter(e) {
    ['keydown', 'keypress', 'keyup'].forEach(function (t) {
      e.dispatchEvent(new KeyboardEvent(t, { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true }));
    });
  }

  function fields() {
    var all = [].filter.call(document.querySelectorAll(
      'textarea,input:not([type]),input[type=text],input[type=search],input[type=email],input[type=url],' +
      '[contenteditable=true],[contenteditable=""],[role=textbox]'), function (e) {
      return visible(e) && !e.disabled && !e.readOnly;
    });
    // An editable block inside another listed one is part of it (Notion lists its leaf blocks).
    var notion = /notion/.test(location.hostname);
    return all.filter(function (e) {
      return !all.some(function (o) { return o !== e && (notion ? e.contains(o) : o.contains(e)); });
    });
  }

  window.__ke = {
    list: function () {
      document.querySelectorAll('[data-ke]').forEach(function (e) { e.removeAttribute('data-ke'); });
      var out = fields().slice(0, 60).map(function (e, i) {
        e.setAttribute('data-ke', String(i + 1));
        var kind = editable(e) ? 'editor' : e.tagName.toLowerCase() + (e.type ? ':' + e.type : '');
        var label = line(e.getAttribute('aria-label') || e.getAttribute('placeholder') || e.getAttribute('data-placeholder') ||
          e.getAttribute('name') || e.title || '');
        var now = line(editable(e) ? e.innerText : e.value).slice(0, 60);
        return '[' + (i + 1) + '] ' + kind + (label ? ' ' + label.slice(0, 40) : '') + ': ' + now;
      });
      return out.length ? out.join('\n') : '글쓰기 칸이 없음';
    },

    insert: function (id, text, opts) {
      opts = opts || {};
      var e = document.querySelector('[data-ke="' + id + '"]');
      if (!e) return JSON.stringify({ ok: false, reason: '그 번호의 칸이 없음. editor_fields 로 다시 볼 것' });
      e.scrollIntoView({ block: 'center' });
      e.focus();
      if (opts.clear) {
        if (editable(e)) { document.execCommand('selectAll', false, null); document.execCommand('delete', false, null); }
        else setValue(e, '');
      }
      if (editable(e)) caretToEnd(e);
      var how;
      if (opts.mode === 'type') {
        var lines = String(text).split('\n');
        lines.forEach(function (l, i) {
          if (editable(e)) {
            document.execCommand('insertText', false, l);
            if (i < lines.length - 1) enter(document.activeElement || e);
          } else {
            setValue(e, (e.value || '') + l + (i < lines.length - 1 ? '\n' : ''));
          }
        });
        how = 'type';
      } else {
        how = paste(e, String(text), /notion/.test(location.hostname) ? '' : html(text));
      }
      var now = editable(e) ? e.innerText : e.value;
      return JSON.stringify({ ok: true, id: id, how: how, text: line(now).slice(0, 80) });
    },

    pasteActive: function (text, markup) {
      var e = document.activeElement;
      while (e && e.parentElement && editable(e.parentElement)) e = e.parentElement;
      if (!e || e === document.body || !(editable(e) || /^(INPUT|TEXTAREA)$/.test(e.tagName)))
        return JSON.stringify({ ok: false, reason: '입력 중인 칸이 없음' });
      var inner = document.activeElement;
      return JSON.stringify({ ok: true, how: paste(editable(inner) ? inner : e, String(text), markup || '') });
    },

    notionEnd: function () {
      var scope = document.querySelector('.notion-peek-renderer') || document;
      var content = scope.querySelector('.notion-page-content');
      if (!content) return JSON.stringify({ ok: false, reason: '노션 본문을 못 찾음' });
      var blocks = [].filter.call(content.querySelectorAll('[contenteditable=true]'), visible);
      var last = blocks[blocks.length - 1];
      if (!last) return JSON.stringify({ ok: false, reason: '노션 편집 칸을 못 찾음. 화면을 한 번 누르고 다시' });
      caretToEnd(last);
      // A block that already holds text gets a fresh empty block after it.
      if (line(last.innerText)) enter(last);
      return JSON.stringify({ ok: true });
    },

    naver: function (p) {
      p = p || {};
      var result = { title: false, body: false, tags: 0 };
      var title = document.querySelector('.se-documentTitle .se-text-paragraph, .se-title-text .se-text-paragraph, .se-documentTitle [contenteditable], textarea.textarea_input, input[name=subject]');
      if (title && p.title) {
        if (editable(title) || title.closest('[contenteditable=true]')) {
          caretToEnd(title);
          paste(title, String(p.title), '');
        } else setValue(title, String(p.title));
        result.title = line(title.innerText || title.value).indexOf(line(p.title).slice(0, 10)) >= 0;
      }
      var body = [].filter.call(document.querySelectorAll('.se-component.se-text .se-text-paragraph, .se-content .se-text-paragraph'), function (e) {
        return !e.closest('.se-documentTitle');
      }).pop() || document.querySelector('.se-content [contenteditable=true], .se-content');
      if (body && p.body) {
        body.scrollIntoView({ block: 'center' });
        caretToEnd(body);
        paste(body, String(p.body), html(p.body));
        var probe = line(String(p.body).split('\n').filter(function (l) { return line(l.replace(/^[#\-*\s]+/, '')); })[0] || '')
          .replace(/^[#\-*\s]+/, '').replace(/\*\*/g, '').slice(0, 10);
        result.body = line((document.querySelector('.se-content') || body).innerText).indexOf(probe) >= 0;
      }
      var tagInput = document.querySelector('input.tag_input, input[placeholder*="태그"], input[class*=tag]');
      (p.tags || []).forEach(function (t) {
        if (!tagInput) return;
        tagInput.focus();
        setValue(tagInput, String(t).replace(/^#/, ''));
        enter(tagInput);
        result.tags++;
      });
      return JSON.stringify(result);
    }
  };
  return 'ok';
})();
