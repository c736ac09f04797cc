/*
 * EXAONE API key page steps, called with {step, name}:
 *   state   JSON {auth, keyPage, home, canCreate, canDelete, masked:[shown key ends]}
 *   delete  presses the delete button of the listed key → "clicked"
 *   confirm presses the confirming button of the open dialog → "confirmed"
 *   create  first press: opens the create dialog → "opened"; with the dialog open: writes name
 *           into its name field and presses create → "submitted"
 *   read    the new key shown in full, or ""
 *   close   closes the open dialog → "closed"
 * A step that finds nothing to do answers "".
 */
(function (args) {
  args = args || {};
  var text = function (e) { return e ? (e.innerText || e.textContent || e.value || '').replace(/\s+/g, ' ').trim() : ''; };
  var visible = function (e) {
    var r = e.getBoundingClientRect();
    return r.width > 1 && r.height > 1 && getComputedStyle(e).visibility !== 'hidden';
  };
  var buttons = function (root, re) {
    return [].filter.call((root || document).querySelectorAll('button,[role=button],a'), function (b) {
      return visible(b) && re.test(text(b) || b.getAttribute('aria-label') || b.title || '');
    });
  };
  var enabled = function (b) { return b && !b.disabled && b.getAttribute('aria-disabled') !== 'true'; };
  var dialog = function () {
    return [].filter.call(document.querySelectorAll('[role=dialog],[role=alertdialog],dialog[open],[class*=modal],[class*=Modal]'), visible).pop() || null;
  };
  var CREATE = /^(?:\+\s*)?(?:새\s*)?(?:API\s*)?키\s*(?:생성|발급|만들기)(?:하기)?$|^(?:\+\s*)?(?:create|generate)\s*(?:new\s*)?(?:api\s*)?key$|^(?:생성|발급|만들기|create|generate)(?:하기)?$/i;
  var DELETE = /^(?:키\s*)?(?:삭제|폐기)(?:하기)?$|^(?:delete|revoke)(?:\s*key)?$/i;
  var MASK = /[A-Za-z0-9_-]{0,12}[*•·]{4,}[A-Za-z0-9_-]{2,}/g;
  var KEY = /^[A-Za-z0-9_\-.]{24,}$/;
  var page = document.body ? text(document.body) : '';
  var step = args.step;

  if (step === 'state') {
    var host = location.hostname;
    var create = buttons(document, CREATE)[0];
    var del = buttons(document, DELETE)[0];
    var masked = page.match(MASK) || [];
    var login = /^id\./.test(host) || [].some.call(document.querySelectorAll('input[type=password],input[type=email]'), visible);
    var keyPage = /api-key/.test(location.pathname) && !login && (!!create || !!del || /API\s*키|API\s*Key/i.test(page));
    return JSON.stringify({ auth: login, keyPage: keyPage, home: !login && !/api-key/.test(location.pathname),
      canCreate: !!(keyPage && enabled(create)), canDelete: !!(keyPage && enabled(del)), masked: masked });
  }
  if (step === 'delete') {
    var d = buttons(document, DELETE).filter(enabled)[0];
    if (!d) return '';
    d.click();
    return 'clicked';
  }
  if (step === 'confirm') {
    var box = dialog();
    var ok = box && buttons(box, /^(?:삭제|폐기|확인|예|delete|revoke|confirm|yes|ok)(?:하기)?$/i).filter(enabled).pop();
    if (!ok) return '';
    ok.click();
    return 'confirmed';
  }
  if (step === 'create') {
    var open = dialog();
    var field = open && [].filter.call(open.querySelectorAll('input:not([type=hidden]):not([type=checkbox]):not([type=radio])'), visible)[0];
    if (!field) {
      var c = buttons(document, CREATE).filter(enabled)[0];
      if (!c) return '';
      c.click();
      return 'opened';
    }
    var proto = HTMLInputElement.prototype;
    Object.getOwnPropertyDescriptor(proto, 'value').set.call(field, String(args.name || ''));
    field.dispatchEvent(new Event('input', { bubbles: true }));
    field.dispatchEvent(new Event('change', { bubbles: true }));
    var go = buttons(open, CREATE).filter(enabled).pop() || buttons(open, /^(?:확인|저장|save|ok)$/i).filter(enabled).pop();
    if (!go) return '';
    go.click();
    return 'submitted';
  }
  if (step === 'read') {
    var shown = dialog() || document;
    var found = '';
    [].some.call(shown.querySelectorAll('input:not([type=hidden]),textarea,code,pre,[class*=key],[class*=Key]'), function (e) {
      var v = (e.value || e.textContent || '').trim();
      if (KEY.test(v)) { found = v; return true; }
      return false;
    });
    return found;
  }
  if (step === 'close') {
    var open2 = dialog();
    var x = open2 && buttons(open2, /^(?:닫기|확인|완료|close|done|ok|×|✕)$/i).pop();
    if (!x) return '';
    x.click();
    return 'closed';
  }
  return '';
})
