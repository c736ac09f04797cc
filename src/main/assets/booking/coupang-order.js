/*
 * Coupang order steps, called as (itemId, vendorItemId, title, token, name) with one step name:
 *   ready     product page of this item with its buy button: marks it data-kimchi-ready → "ready"
 *   openOrder presses the marked buy button → "opening"
 *   quote     order page: the final amount in won as digits, "mismatch" when the product or the
 *             quantity differs from the choice, "" while it cannot be read
 *   approve   marks the final pay button data-kimchi-payment=token; a tap on it first asks
 *             confirm("kimchi-order:" + token + ":" + amount) and goes on only when confirmed → "armed"
 *   auth      "visible" while a payment authentication step shows
 *   receipt   "complete" on the order-complete page
 * Every other case answers "".
 */
(function (itemId, vendorItemId, title, token, name) {
  var text = function (e) { return e ? (e.innerText || e.textContent || e.value || '').replace(/\s+/g, ' ').trim() : ''; };
  var visible = function (e) { return e.getClientRects().length > 0 && getComputedStyle(e).visibility !== 'hidden'; };
  var norm = function (s) { return String(s || '').toLowerCase().replace(/[^0-9a-z\u3131-\u318e\uac00-\ud7a3]/g, ''); };
  var body = function () { return document.body ? (document.body.innerText || document.body.textContent || '').replace(/\s+/g, ' ') : ''; };
  var param = function (k) { return new URL(location.href).searchParams.get(k) || ''; };

  function quote() {
    var page = body();
    if (!page) return '';
    var names = [];
    document.querySelectorAll('[class*=product-name],[class*=productName],[class*=product_name],[class*=item-name],[class*=itemName],[class*=prod-name]').forEach(function (e) {
      var t = text(e);
      if (t && t.length <= 200 && visible(e) && names.indexOf(t) < 0) names.push(t);
    });
    if (names.length > 1) return 'mismatch';
    var want = norm(title);
    if (names.length === 1 && norm(names[0]).indexOf(want) < 0 && want.indexOf(norm(names[0])) < 0) return 'mismatch';
    if (!names.length && norm(page).indexOf(want) < 0) return '';
    var q = page.match(/수량\s*[:：]?\s*(\d{1,3})\s*개?/) || page.match(/(?:^|\s)(\d{1,3})\s*개(?:\s|$)/);
    if (q && q[1] !== '1') return 'mismatch';
    var m = page.match(/(최종\s*결제\s*금액|총\s*결제\s*금액|결제\s*예정\s*금액|총\s*결제금액|결제금액)[^0-9]{0,20}([0-9,]{3,})\s*원/);
    return m ? m[2].replace(/,/g, '') : '';
  }

  function buyButton() {
    return [].find.call(document.querySelectorAll('button.prod-buy-btn'), function (b) {
      return visible(b) && !b.disabled;
    });
  }

  if (name === 'ready') {
    if (location.hostname !== 'www.coupang.com' || location.pathname.indexOf('/vp/products/') !== 0) return '';
    if ((param('itemId') && param('itemId') !== itemId) || (param('vendorItemId') && param('vendorItemId') !== vendorItemId)) return '';
    var count = document.querySelector('input.prod-quantity__input,input[class*=quantity]');
    if (count && count.value && count.value !== '1') return '';
    var buy = buyButton();
    if (!buy) return '';
    buy.setAttribute('data-kimchi-ready', '1');
    return 'ready';
  }
  if (name === 'openOrder') {
    var ready = document.querySelector('button.prod-buy-btn[data-kimchi-ready]');
    if (!ready) return '';
    ready.click();
    return 'opening';
  }
  if (name === 'quote') return quote();
  if (name === 'approve') {
    var amount = quote();
    if (!/^[0-9]+$/.test(amount)) return '';
    var pays = [].filter.call(document.querySelectorAll('button,a,[role=button],input[type=submit]'), function (e) {
      return visible(e) && !e.disabled && /^(?:[\d,]+\s*원\s*)?(?:결제하기|구매하기|주문하기)$/.test(text(e));
    });
    if (pays.length !== 1) return '';
    document.querySelectorAll('[data-kimchi-payment]').forEach(function (e) { e.removeAttribute('data-kimchi-payment'); });
    pays[0].setAttribute('data-kimchi-payment', token);
    if (!window.__kimchiOrderGuard) {
      var ask = window.confirm.bind(window);
      window.__kimchiOrderGuard = true;
      // The amount is read again at tap time, so a changed order never matches the approval.
      window.addEventListener('click', function (e) {
        var hit = e.target && e.target.closest && e.target.closest('[data-kimchi-payment]');
        if (!hit) return;
        var mark = hit.getAttribute('data-kimchi-payment');
        hit.removeAttribute('data-kimchi-payment');
        if (!ask('kimchi-order:' + mark + ':' + quote())) {
          e.preventDefault();
          e.stopImmediatePropagation();
        }
      }, true);
    }
    return 'armed';
  }
  if (name === 'auth') {
    var challenge = [].some.call(document.querySelectorAll('input[type=password],iframe[title*=인증],iframe[title*=결제],[class*=keypad],[class*=Keypad]'), visible);
    return challenge || /결제\s*비밀번호|비밀번호를?\s*입력|본인\s*인증/.test(body()) ? 'visible' : '';
  }
  if (name === 'receipt') {
    var heads = [].map.call(document.querySelectorAll('h1,h2,h3,strong,[role=heading],[class*=title],[class*=complete]'), text);
    var payable = [].some.call(document.querySelectorAll('button,a,[role=button],input[type=submit]'), function (e) {
      return visible(e) && /^(?:[\d,]+\s*원\s*)?(?:결제하기|구매하기|주문하기)$/.test(text(e));
    });
    return !payable && heads.some(function (h) { return h.length <= 60 && /주문(?:이)?\s*완료|결제(?:가)?\s*완료|주문이\s*접수/.test(h); }) ? 'complete' : '';
  }
  return '';
})
