function back() {
  return dismiss();
}
