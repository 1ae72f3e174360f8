<?xml version="1.0" encoding="UTF-8"?>
<!-- Foglio di stile ministeriale: fattura elettronica FatturaPA 1.2 (ordinaria e semplificata) in HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:param name="branch"/>
  <xsl:param name="root"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="UTF-8"/>
        <title>Fattura elettronica</title>
        <style>
          body { font-family: Arial, sans-serif; font-size: 12px; margin: 12px; }
          table { border-collapse: collapse; width: 100%; margin-bottom: 10px; }
          th, td { border: 1px solid #999; padding: 3px 5px; text-align: left; vertical-align: top; }
          th { background: #e8e8e8; }
          td.num { text-align: right; }
          h2 { font-size: 15px; margin: 14px 0 6px 0; }
          .parti td { border: none; width: 50%; }
        </style>
      </head>
      <body>
        <xsl:apply-templates select="/*[local-name()='FatturaElettronica' or local-name()='FatturaElettronicaSemplificata']"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/*">
    <xsl:variable name="header" select="FatturaElettronicaHeader"/>
    <xsl:for-each select="FatturaElettronicaBody">
      <table class="parti">
        <tr>
          <td>
            <b>Cedente / prestatore</b><br/>
            <xsl:apply-templates select="$header/CedentePrestatore" mode="soggetto"/>
          </td>
          <td>
            <b>Cessionario / committente</b><br/>
            <xsl:apply-templates select="$header/CessionarioCommittente" mode="soggetto"/>
          </td>
        </tr>
      </table>
      <xsl:apply-templates select="DatiGenerali/DatiGeneraliDocumento"/>
      <xsl:apply-templates select="DatiBeniServizi[1]"/>
      <xsl:if test="DatiBeniServizi/DatiRiepilogo">
        <h2>Riepilogo IVA</h2>
        <table>
          <tr><th>Aliquota IVA / Natura</th><th>Imponibile</th><th>Imposta</th><th>Esigibilità</th><th>Riferimento normativo</th></tr>
          <xsl:for-each select="DatiBeniServizi/DatiRiepilogo">
            <tr>
              <td><xsl:value-of select="AliquotaIVA"/> % <xsl:value-of select="Natura"/></td>
              <td class="num"><xsl:value-of select="ImponibileImporto"/></td>
              <td class="num"><xsl:value-of select="Imposta"/></td>
              <td><xsl:value-of select="EsigibilitaIVA"/></td>
              <td><xsl:value-of select="RiferimentoNormativo"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:apply-templates select="DatiPagamento"/>
      <xsl:if test="Allegati">
        <h2>Allegati</h2>
        <xsl:for-each select="Allegati"><xsl:value-of select="NomeAttachment"/><br/></xsl:for-each>
      </xsl:if>
      <hr/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="*" mode="soggetto">
    <xsl:choose>
      <xsl:when test=".//Denominazione"><xsl:value-of select=".//Denominazione"/></xsl:when>
      <xsl:otherwise><xsl:value-of select=".//Cognome"/><xsl:text> </xsl:text><xsl:value-of select=".//Nome"/></xsl:otherwise>
    </xsl:choose>
    <br/>
    <xsl:for-each select=".//IdFiscaleIVA">Partita IVA: <xsl:value-of select="IdPaese"/><xsl:value-of select="IdCodice"/><br/></xsl:for-each>
    <xsl:for-each select=".//CodiceFiscale">Codice fiscale: <xsl:value-of select="."/><br/></xsl:for-each>
    <xsl:for-each select="Sede">
      <xsl:value-of select="Indirizzo"/><xsl:text> </xsl:text><xsl:value-of select="NumeroCivico"/><br/>
      <xsl:value-of select="CAP"/><xsl:text> </xsl:text><xsl:value-of select="Comune"/>
      <xsl:if test="Provincia"> (<xsl:value-of select="Provincia"/>)</xsl:if><xsl:text> </xsl:text><xsl:value-of select="Nazione"/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="DatiGeneraliDocumento">
    <h2>Documento</h2>
    <table>
      <tr><th>Tipo documento</th><th>Numero</th><th>Data</th><th>Divisa</th><th>Importo totale documento</th></tr>
      <tr>
        <td><xsl:value-of select="TipoDocumento"/></td>
        <td><xsl:value-of select="Numero"/></td>
        <td><xsl:value-of select="Data"/></td>
        <td><xsl:value-of select="Divisa"/></td>
        <td class="num"><xsl:value-of select="ImportoTotaleDocumento"/></td>
      </tr>
    </table>
    <xsl:for-each select="Causale"><p>Causale: <xsl:value-of select="."/></p></xsl:for-each>
  </xsl:template>

  <!-- Linee della fattura ordinaria (DettaglioLinee) o della semplificata (un DatiBeniServizi per riga). -->
  <xsl:template match="DatiBeniServizi">
    <h2>Dettaglio</h2>
    <table>
      <tr><th>N.</th><th>Descrizione</th><th>Quantità</th><th>Prezzo unitario</th><th>Prezzo totale</th><th>IVA % / Natura</th></tr>
      <xsl:for-each select="DettaglioLinee">
        <tr>
          <td><xsl:value-of select="NumeroLinea"/></td>
          <td><xsl:value-of select="Descrizione"/></td>
          <td class="num"><xsl:value-of select="Quantita"/><xsl:text> </xsl:text><xsl:value-of select="UnitaMisura"/></td>
          <td class="num"><xsl:value-of select="PrezzoUnitario"/></td>
          <td class="num"><xsl:value-of select="PrezzoTotale"/></td>
          <td><xsl:value-of select="AliquotaIVA"/><xsl:text> </xsl:text><xsl:value-of select="Natura"/></td>
        </tr>
      </xsl:for-each>
      <xsl:for-each select="../DatiBeniServizi[Importo]">
        <tr>
          <td><xsl:value-of select="position()"/></td>
          <td><xsl:value-of select="Descrizione"/></td>
          <td/><td/>
          <td class="num"><xsl:value-of select="Importo"/></td>
          <td><xsl:value-of select="DatiIVA/Aliquota"/><xsl:value-of select="DatiIVA/Imposta"/><xsl:text> </xsl:text><xsl:value-of select="Natura"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="DatiPagamento">
    <h2>Pagamento</h2>
    <table>
      <tr><th>Condizioni</th><th>Modalità</th><th>Scadenza</th><th>Importo</th><th>IBAN</th></tr>
      <xsl:for-each select="DettaglioPagamento">
        <tr>
          <td><xsl:value-of select="../CondizioniPagamento"/></td>
          <td><xsl:value-of select="ModalitaPagamento"/></td>
          <td><xsl:value-of select="DataScadenzaPagamento"/></td>
          <td class="num"><xsl:value-of select="ImportoPagamento"/></td>
          <td><xsl:value-of select="IBAN"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
