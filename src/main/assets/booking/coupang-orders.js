/*
 * Coupang order list (mc.coupang.com/ssr/mobile/order/list), called as (title, today) with today
 * written "yyyy-m-d" without zero padding: the number of orders placed on that day whose text
 * holds the product title. "" while the list has not loaded.
 */
(function (title, today) {
  var page = document.body ? (document.body.innerText || document.body.textContent || '').replace(/\s+/g, ' ') : '';
  if (page.length < 50 || !/주문/.test(page)) return '';
  var norm = function (s) { return String(s || '').toLowerCase().replace(/[^0-9a-z\u3131-\u318e\uac00-\ud7a3]/g, ''); };
  var want = norm(title).slice(0, 20);
  var re = /(\d{4})\s*[.\-\/년]\s*(\d{1,2})\s*[.\-\/월]\s*(\d{1,2})\s*일?\s*주문/g, m, marks = [];
  while ((m = re.exec(page))) marks.push({ at: m.index, day: +m[1] + '-' + (+m[2]) + '-' + (+m[3]) });
  var count = 0;
  marks.forEach(function (d, i) {
    var part = page.slice(d.at, i + 1 < marks.length ? marks[i + 1].at : page.length);
    if (d.day === today && norm(part).indexOf(want) >= 0) count++;
  });
  return count;
})
