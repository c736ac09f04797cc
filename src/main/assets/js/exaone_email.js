/*
 * Called as (email) on the EXAONE sign-in or sign-up page: writes the e-mail into its empty e-mail
 * field (a field the person already filled is left alone) → "filled", or "" when there is none.
 */
(function (email) {
  var field = [].find.call(document.querySelectorAll('input[type=email],input[name*=email i],input[id*=email i],input[autocomplete=email],input[autocomplete=username]'),
    function (e) { var r = e.getBoundingClientRect(); return r.width > 1 && r.height > 1 && !e.disabled; });
  if (!field || field.value) return '';
  Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(field, String(email));
  field.dispatchEvent(new Event('input', { bubbles: true }));
  field.dispatchEvent(new Event('change', { bubbles: true }));
  return 'filled';
})
