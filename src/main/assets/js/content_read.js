/*
 * content_read: called with {max}. Reads the one post on the page (blog, cafe, Instagram or any
 * article) and answers JSON text {url, title, author, date, body, images, tags, likes, comments,
 * replies}: body keeps "## " before subheadings and "[사진]" where a photo stands, cut to max
 * characters.
 */
(function (args) {
  args = args || {};
  var max = args.max || 5000;
  // A Naver blog on desktop holds the post in a same-origin frame.
  var doc = document;
  try {
    var frame = document.querySelector('iframe#mainFrame');
    if (frame && frame.contentDocument && frame.contentDocument.body) doc = frame.contentDocument;
  } catch (e) {}
  var text = function (e) { return e ? (e.innerText || e.textContent || '').trim() : ''; };
  var line = function (s) { return String(s || '').replace(/\s+/g, ' ').trim(); };
  var first = function (sels) {
    for (var i = 0; i < sels.length; i++) {
      var e = doc.querySelector(sels[i]);
      if (e && line(text(e))) return e;
    }
    return null;
  };

  var root = first(['.se-main-container', '#postViewArea', '.post_ct', '.ContentRenderer', '.article_viewer',
    '.tt_article_useless_p_margin', '.article-view', '.entry-content', '.wrap_body', 'article', '[role=main]', 'main']);
  if (!root) {
    // The block with the most paragraph text.
    var best = 0;
    [].forEach.call(doc.querySelectorAll('div,section'), function (d) {
      var n = [].reduce.call(d.querySelectorAll(':scope > p'), function (s, p) { return s + text(p).length; }, 0);
      if (n > best) { best = n; root = d; }
    });
  }
  root = root || doc.body;

  var parts = [], images = [];
  var BLOCK = /^(P|DIV|LI|UL|OL|SECTION|ARTICLE|BLOCKQUOTE|PRE|TABLE|TR|FIGURE|H1|H2|H3|H4|H5|H6|BR)$/;
  function walk(n) {
    if (n.nodeType === 3) { parts.push(n.nodeValue.replace(/\s+/g, ' ')); return; }
    if (n.nodeType !== 1 || /^(SCRIPT|STYLE|NOSCRIPT|BUTTON|svg)$/i.test(n.tagName)) return;
    if (n.tagName === 'IMG') {
      var src = n.currentSrc || n.src || n.getAttribute('data-src') || n.getAttribute('data-lazy-src') || '';
      if (src && !/^data:|emoji|sticker|icon|blank/i.test(src)) {
        images.push(new URL(src, location.href).href);
        parts.push('\n[사진]\n');
      }
      return;
    }
    var cls = typeof n.className === 'string' ? n.className : '';
    var head = /^H[1-4]$/.test(n.tagName) || /se-section-sectionTitle/.test(cls);
    if (head) { parts.push('\n## ' + line(text(n)) + '\n'); return; }
    if (BLOCK.test(n.tagName)) parts.push('\n');
    if (n.tagName === 'LI') parts.push('- ');
    n.childNodes.forEach(walk);
    if (BLOCK.test(n.tagName)) parts.push('\n');
  }
  walk(root);
  var body = parts.join('').split('\n').map(function (l) { return l.replace(/[ \t]+/g, ' ').trim(); })
    .join('\n').replace(/\n{3,}/g, '\n\n').trim();

  var meta = function (p) { var m = document.querySelector('meta[property="' + p + '"]'); return m ? m.content : ''; };
  var title = line(text(first(['.se-title-text', '.se-documentTitle', '.pcol1', '.tit_h3', '.title_text', '.ArticleTitle',
    'h1', 'h2']))) || meta('og:title') || document.title;
  var author = line(text(first(['.nick', '.nickname', '.blog_author', '.writer', '.author', '[class*=nick]', '[class*=author]',
    '[class*=writer]', 'header a[href*="/"]'])));
  var all = line(text(doc.body));
  var date = (text(first(['.se_publishDate', '.date', '.blog_date', '[class*=date]', 'time'])).match(
    /\d{4}\.\s*\d{1,2}\.\s*\d{1,2}\.?(?:\s*\d{1,2}:\d{2})?|\d+\s*(?:분|시간|일|주|개월|년)\s*전/) || [''])[0];
  var tags = [];
  [].forEach.call(doc.querySelectorAll('a[href*="tag"],[class*=tag] a,[class*=tag] span,a[href*="/explore/tags/"]'), function (t) {
    var s = line(text(t));
    if (/^#\S+$/.test(s) && tags.indexOf(s) < 0) tags.push(s);
  });
  var likes = (all.match(/(?:공감|좋아요)\s*([\d,.]+만?)/) || all.match(/([\d,.]+만?)\s*(?:명이 좋아|likes)/i) || ['', ''])[1];
  var comments = (all.match(/댓글\s*([\d,]+)/) || ['', ''])[1];
  var replies = [].map.call(doc.querySelectorAll('[class*=comment_text],[class*=CommentItem],[class*=comment_box] p,.u_cbox_contents,ul[class*=comment] li'), function (c) {
    return line(text(c)).slice(0, 200);
  }).filter(Boolean).slice(0, 10);

  return JSON.stringify({ url: location.href, title: title.slice(0, 150), author: author.slice(0, 40), date: date,
    body: body.slice(0, max), images: images.slice(0, 20), tags: tags.slice(0, 30), likes: likes, comments: comments,
    replies: replies });
})
