/*
 * content_list: called with {max, kind?}; kind is blog, cafe, insta or notion. Lists the posts
 * linked on the page (search results, neighbours' new posts, a blog's or a cafe's list, Instagram
 * posts, Notion search) and answers JSON text
 * {site, count, items:[{kind, title, summary, author, time, image, url, likes, comments}]}.
 */
(function (args) {
  args = args || {};
  var max = args.max || 15;
  var KINDS = {
    blog: /blog\.naver\.com\/(?:[\w-]+\/\d{6,}|PostView\.\w+\?.*logNo=\d+)|\.tistory\.com\/(?:m\/)?(?:entry\/)?[^\/?#]+$|brunch\.co\.kr\/@[\w-]+\/\d+/,
    cafe: /cafe\.naver\.com\/(?:[\w-]+\/\d+|ca-fe\/cafes\/\d+\/articles\/\d+|ArticleRead\.nhn|[\w-]+\?.*articleid=\d+)/i,
    insta: /instagram\.com\/(?:[\w.]+\/)?(?:p|reel)\/[\w-]+/,
    notion: /notion\.(?:so|site)\/(?:[\w-]+\/)?[\w-]*[0-9a-f]{32}/
  };
  var text = function (e) { return e ? (e.innerText || e.textContent || '').trim() : ''; };
  var line = function (s) { return String(s || '').replace(/\s+/g, ' ').trim(); };
  var kindOf = function (href) {
    for (var k in KINDS) if (KINDS[k].test(href)) return k;
    return '';
  };
  var key = function (href) { return href.split('#')[0].replace(/^http:/, 'https:').replace(/\/$/, ''); };

  var links = [].filter.call(document.querySelectorAll('a[href]'), function (a) {
    var k = kindOf(a.href);
    return k && (!args.kind || args.kind === k);
  });
  // Without a known kind of post, long link texts on the page are taken as the posts.
  if (!links.length && !args.kind) {
    links = [].filter.call(document.querySelectorAll('a[href^="http"]'), function (a) {
      return line(text(a)).length >= 12 && !/login|logout|javascript/i.test(a.href);
    });
  }

  var out = [], seen = {};
  for (var i = 0; i < links.length && out.length < max; i++) {
    var a = links[i], k0 = key(a.href);
    if (seen[k0]) continue;
    // The post's box: the largest ancestor (up to six levels) that links to no other post.
    var box = a, up = 0;
    while (box.parentElement && box.parentElement !== document.body && up < 6) {
      var other = [].some.call(box.parentElement.querySelectorAll('a[href]'), function (x) {
        return x !== a && (kindOf(x.href) || links.indexOf(x) >= 0) && key(x.href) !== k0;
      });
      if (other || text(box.parentElement).length > 800) break;
      box = box.parentElement; up++;
    }
    seen[k0] = 1;
    var lines = text(box).split('\n').map(line).filter(Boolean);
    var img = [].find.call(box.querySelectorAll('img'), function (m) {
      var s = m.currentSrc || m.src || m.getAttribute('data-src') || '';
      return s && !/^data:|profile|icon|emoji|blank/i.test(s);
    });
    var named = box.querySelector('[class*=title],[class*=tit],h1,h2,h3,h4,strong');
    var title = line(text(named)) || line(text(a)) || (img && img.alt) || lines[0] || '';
    if (title.length > 100) title = title.slice(0, 100);
    var author = '';
    ['[class*=nick]', '[class*=author]', '[class*=writer]', '[class*=name]', '[class*=user]'].some(function (q) {
      author = line(text(box.querySelector(q)));
      return author;
    });
    var all = lines.join(' ');
    var time = (all.match(/\d+\s*(?:초|분|시간|일|주|개월|달|년)\s*전|방금|어제|\d{4}\.\s*\d{1,2}\.\s*\d{1,2}\.?|\d{1,2}\.\s*\d{1,2}\.|\d{1,2}:\d{2}/) || [''])[0];
    var summary = lines.filter(function (l) { return l !== title && l !== author && l.length >= 15; })
      .sort(function (x, y) { return y.length - x.length; })[0] || '';
    var likes = (all.match(/(?:공감|좋아요|like)\s*([\d,.]+만?)/i) || all.match(/([\d,.]+만?)\s*(?:명이 좋아|likes)/i) || ['', ''])[1];
    var comments = (all.match(/(?:댓글|comments?)\s*([\d,]+)/i) || ['', ''])[1];
    var image = img ? new URL(img.currentSrc || img.src || img.getAttribute('data-src'), location.href).href : '';
    out.push({ kind: kindOf(a.href) || 'any', title: title, summary: summary.slice(0, 160), author: author.slice(0, 40),
      time: time, image: image, url: k0, likes: likes, comments: comments });
  }
  return JSON.stringify({ site: location.hostname, count: out.length, items: out });
})
