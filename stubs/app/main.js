function init() {
  person = DB.create("person", null);
  count = countOf("person");
}

// Saves the new person, starts another and shows the saved one.
function save() {
  var saved = person;
  saved.save();
  init();
  return link("/person", saved);
}
