// Runs on every injection, so the page can tell that it is shown in the app.
window.inApp = true;
