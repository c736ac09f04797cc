/*
 * Checkout guard, injected on every page (document start and page finished); defining it twice
 * changes nothing.
 * __kimchiShopDecision(id, action, token) reads {title, quantity, amount, order?} from the
 * order page and arms the control marked data-kb=id: a tap on it first asks
 * confirm("kimchi-shop:" + token), which the app answers natively, and goes on only when confirmed.
 * __kimchiShopDecision(0) disarms. __kimchiShopReceipt(detail, action) tells from the page state
 * whether the seller has answered: "ordered", "cancelled", "requested" or "".
 */
(function () {
  if (window.__kimchiShopDecision) return;
  var armed = null; // {el, token, used}
  var ask = window.confirm.bind(window); // taken before page scripts can replace it

  function text(e) {
    return e ? (e.innerText || e.textContent || e.value || '').replace(/\s+/g, ' ').trim() : '';
  }
  function visible(e) {
    return e.getClientRects().length > 0 && getComputedStyle(e).visibility !== 'hidden';
  }
  function norm(s) {
    return String(s || '').toLowerCase().replace(/[^0-9a-z\u3131-\u318e\uac00-\ud7a3]/g, '');
  }
  function num(s) {
    return parseInt(String(s || '').replace(/[^0-9]/g, ''), 10) || 0;
  }
  function body() {
    return document.body ? (document.body.innerText || '').replace(/\s+/g, ' ') : '';
  }

  // The product name: one named product element, or the only product line of the order.
  function title() {
    var names = [];
    document.querySelectorAll('[class*=product_name],[class*=productName],[class*=ProductName],' +
        '[class*=product-name],[class*=prod_name],[class*=prod-name],[class*=prd_name],[class*=prdName],' +
        '[class*=item_name],[class*=itemName],[class*=item-name],[class*=goods_name],[class*=goodsName],' +
        '[class*=goods-name],[data-testid*=product-name]').forEach(function (e) {
      var t = text(e);
      if (t && t.length <= 200 && visible(e) && names.indexOf(t) < 0 &&
          !names.some(function (n) { return n.indexOf(t) >= 0 || t.indexOf(n) >= 0; })) names.push(t);
    });
    return names.length === 1 ? names[0] : '';
  }

  function quantity() {
    var m = body().match(/수량\s*[:：]?\s*(\d{1,3})\s*개?/) || body().match(/(?:^|\s)(\d{1,3})\s*개(?:\s|$)/);
    if (m) return m[1];
    var q = document.querySelector('input[name*=quantity i],input[name*=qty i],input[class*=quantity i],input[class*=qty i]');
    return q && /^\d+$/.test(q.value) ? q.value : '';
  }

  function amount(action, button) {
    var re = action === 'cancel'
      ? /(환불\s*(?:예정\s*)?금액|취소\s*(?:예정\s*)?금액|환불\s*예정액|총\s*환불액)[^0-9]{0,20}([0-9,]{3,})\s*원/
      : /(최종\s*결제\s*금액|총\s*결제\s*금액|결제\s*예정\s*금액|총\s*주문\s*금액|총\s*결제금액|결제금액)[^0-9]{0,20}([0-9,]{3,})\s*원/;
    var m = body().match(re);
    if (m) return num(m[2]);
    var b = text(button).match(/([0-9,]{3,})\s*원/);
    return b ? num(b[1]) : 0;
  }

  function order() {
    var m = body().match(/주문\s*번호\s*[:：]?\s*([0-9A-Za-z-]{6,})/);
    return m ? m[1] : '';
  }

  window.__kimchiShopDecision = function (id, action, token) {
    if (armed && armed.el) armed.el.removeAttribute('data-kimchi-armed');
    armed = null;
    if (!id) return '';
    var el = document.querySelector('[data-kb="' + id + '"]');
    if (!el || !token) return '';
    var detail = { title: title(), quantity: quantity(), amount: amount(action, el) };
    var o = order();
    if (o) detail.order = o;
    if (!detail.title || !detail.quantity || detail.amount <= 0) return '';
    armed = { el: el, token: String(token), used: false };
    el.setAttribute('data-kimchi-armed', '1');
    return JSON.stringify(detail);
  };

  // A tap on the armed control asks once; after the answer the control stays closed until disarmed.
  window.addEventListener('click', function (e) {
    if (!armed || !e.target || !e.target.closest) return;
    var hit = e.target.closest('[data-kimchi-armed]');
    if (!hit || hit !== armed.el) return;
    var ok = !armed.used && ask('kimchi-shop:' + armed.token);
    armed.used = true;
    if (!ok) {
      e.preventDefault();
      e.stopImmediatePropagation();
    }
  }, true);

  window.__kimchiShopReceipt = function (detail, action) {
    detail = detail || {};
    var heads = [];
    document.querySelectorAll('h1,h2,h3,h4,strong,[role=heading],[role=status],[role=alert],' +
        '[class*=title],[class*=Title],[class*=complete],[class*=Complete],[class*=result],[class*=Result]').forEach(function (e) {
      var t = text(e);
      if (t && t.length <= 60 && visible(e)) heads.push(t);
    });
    var page = norm(body());
    var said = function (re) { return heads.some(function (h) { return re.test(h); }); };
    if (action === 'cancel') {
      var mine = detail.order ? page.indexOf(norm(detail.order)) >= 0
        : !!detail.title && page.indexOf(norm(detail.title).slice(0, 12)) >= 0;
      if (!mine) return '';
      if (said(/취소\s*(?:가\s*)?완료|환불\s*(?:이\s*)?완료/)) return 'cancelled';
      if (said(/취소\s*(?:신청|요청)(?:이|가)?\s*(?:접수|완료)|취소\s*접수/)) return 'requested';
      return '';
    }
    if (!said(/주문(?:이)?\s*(?:정상적으로\s*)?완료|결제(?:가)?\s*(?:정상적으로\s*)?완료|구매\s*완료|주문\s*접수\s*완료/)) return '';
    if (!/주문\s*번호\s*[:：]?\s*[0-9A-Za-z-]{6,}/.test(body())) return '';
    if (detail.title && page.indexOf(norm(detail.title).slice(0, 12)) < 0) return '';
    return 'ordered';
  };
})();
