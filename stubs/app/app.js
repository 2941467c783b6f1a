// Shared by all views.
function countOf(type) {
  return DB.getAll(type).size();
}
