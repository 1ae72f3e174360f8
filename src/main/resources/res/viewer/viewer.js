// Generato dal programma a partire da viewer.orig.js per ogni allegato PDF.
