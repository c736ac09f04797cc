/*
 * notion_read: called with {max}. Reads the open Notion page (the peek view when one is open)
 * into text: title, the blocks as markdown-like lines (# headings, - lists, - [x] to-dos,
 * ▸ toggles, > quotes, 💡 callouts, 📄 sub-pages), databases as column names and rows, then the
 * sidebar's page list. Cut to max characters.
 */
(function (args) {
  args = args || {};
  var max = args.max || 8000;
  var line = function (s) { return String(s || '').replace(/\s+/g, ' ').trim(); };
  var text = function (e) { return e ? (e.innerText || e.textContent || '') : ''; };
  var scope = document.querySelector('.notion-peek-renderer') || document;
  var content = scope.querySelector('.notion-page-content');
  var titleEl = scope.querySelector('.notion-frame h1, .notion-peek-renderer h1, h1[contenteditable], [placeholder="Untitled"], [placeholder="제목 없음"]');
  var title = line(text(titleEl)) || document.title.replace(/\s*[|–-]\s*Notion\s*$/, '');
  var out = ['# ' + title];

  // The block's own text, without the blocks nested inside it.
  function own(b) {
    var c = b.cloneNode(true);
    c.querySelectorAll('[data-block-id]').forEach(function (x) { x.remove(); });
    return line(text(c));
  }
  function table(b) {
    var rows = [];
    var head = [].map.call(b.querySelectorAll('.notion-table-view-header-cell, [role=columnheader]'), function (h) { return line(text(h)); })
      .filter(Boolean);
    if (head.length) rows.push('| ' + head.join(' | ') + ' |');
    [].forEach.call(b.querySelectorAll('.notion-collection-item, [role=row]'), function (r) {
      var cells = [].map.call(r.querySelectorAll('.notion-table-view-cell, [role=cell], [role=gridcell]'), function (c) { return line(text(c)); });
      if (!cells.length) cells = [line(text(r))];
      if (cells.join('')) rows.push('| ' + cells.join(' | ') + ' |');
    });
    return rows;
  }

  if (content) {
    [].forEach.call(content.querySelectorAll('[data-block-id]'), function (b) {
      var depth = 0;
      for (var p = b.parentElement; p && p !== content; p = p.parentElement) if (p.hasAttribute('data-block-id')) depth++;
      // Blocks inside a database are read with it.
      for (var q = b.parentElement; q && q !== content; q = q.parentElement) if (/collection_view/.test(q.className)) return;
      var cls = typeof b.className === 'string' ? b.className : '';
      var pad = new Array(depth + 1).join('  ');
      if (/collection_view/.test(cls)) {
        out.push(pad + ('[데이터베이스] ' + line(text(b.querySelector('[class*=collection-title], [contenteditable], [placeholder]')))).trim());
        table(b).forEach(function (r) { out.push(pad + r); });
        return;
      }
      var t = own(b);
      if (/divider-block/.test(cls)) { out.push(pad + '---'); return; }
      if (!t) return;
      if (/sub_sub_header-block/.test(cls)) out.push('### ' + t);
      else if (/sub_header-block/.test(cls)) out.push('## ' + t);
      else if (/header-block/.test(cls)) out.push('# ' + t);
      else if (/to_do-block/.test(cls)) {
        var box = b.querySelector('input[type=checkbox], [role=checkbox]');
        var done = box ? (box.checked || box.getAttribute('aria-checked') === 'true') : !!b.querySelector('svg.check');
        out.push(pad + '- [' + (done ? 'x' : ' ') + '] ' + t);
      }
      else if (/bulleted_list-block/.test(cls)) out.push(pad + '- ' + t);
      else if (/numbered_list-block/.test(cls)) out.push(pad + '1. ' + t);
      else if (/toggle-block/.test(cls)) out.push(pad + '▸ ' + t);
      else if (/quote-block/.test(cls)) out.push(pad + '> ' + t);
      else if (/callout-block/.test(cls)) out.push(pad + '💡 ' + t);
      else if (/page-block|alias-block/.test(cls)) out.push(pad + '📄 ' + t);
      else if (/code-block/.test(cls)) out.push(pad + '```\n' + line(text(b)) + '\n```');
      else out.push(pad + t);
    });
  } else {
    out.push(line(text(scope.querySelector('.notion-frame') || document.body)));
  }

  var side = [];
  document.querySelectorAll('.notion-sidebar [role=treeitem], .notion-sidebar a[href]').forEach(function (a) {
    var s = line(text(a));
    if (s && s.length < 80 && side.indexOf(s) < 0) side.push(s);
  });
  if (side.length) out.push('', '[사이드바 페이지] ' + side.slice(0, 40).join(' · '));
  return out.join('\n').slice(0, max);
})
