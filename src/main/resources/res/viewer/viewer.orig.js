// Anteprima di un allegato PDF: ogni pagina viene disegnata in un canvas con pdf.js.
// Il programma scrive viewer.js da questo file, mettendo l'indirizzo del PDF al posto del segnaposto.
var urlPdf = 'INSERIRE_QUI_IL_NOME_FILE_PDF';
var contenitore = document.getElementById('pagine');

pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdf.worker.js';
pdfjsLib.getDocument(urlPdf).promise.then(function (pdf) {
  function disegnaPagina(numero) {
    if (numero > pdf.numPages) {
      return;
    }
    pdf.getPage(numero).then(function (pagina) {
      var viewport = pagina.getViewport({ scale: 1.3 });
      var canvas = document.createElement('canvas');
      canvas.width = viewport.width;
      canvas.height = viewport.height;
      contenitore.appendChild(canvas);
      pagina.render({ canvasContext: canvas.getContext('2d'), viewport: viewport }).promise.then(function () {
        disegnaPagina(numero + 1);
      });
    });
  }
  disegnaPagina(1);
}, function (errore) {
  contenitore.textContent = 'Impossibile visualizzare il PDF: ' + errore.message;
});
