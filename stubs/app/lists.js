function init() {
  people = DB.getAll("person");
}

// A menu entry: saves one more person.
function addPerson() {
  var person = DB.create("person", null);
  person.set("name", "Person " + (people.size() + 1));
  person.set("age", people.size() + 20);
  person.save();
}

// Pressing a row of the static list opens its person.
function show(person) {
  return link("/person", person);
}
