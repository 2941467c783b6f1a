// on-capture gets the signature's attachment id as text, or null when it was cleared.
function onSigned(id) {
  signed = id;
}
