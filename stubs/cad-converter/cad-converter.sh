#!/bin/sh
# Stand-in for a DWG converter (a CAD host program, not served here): it does not read the drawing,
# it writes a valid SVG or PDF page that names the input file.
# Usage: cad-converter.sh INPUT.dwg OUTPUT svg|pdf   (set -DCAD_CONVERTER=/path/to/cad-converter.sh)
set -e
in="$1"; out="$2"; fmt="${3:-svg}"
[ -f "$in" ] || { echo "input not found: $in" >&2; exit 1; }
name=$(basename "$in")
size=$(wc -c < "$in" | tr -d ' ')
if [ "$fmt" = "svg" ]; then
  esc=$(printf '%s' "$name" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g')
  cat > "$out" <<SVG
<?xml version="1.0" encoding="UTF-8"?>
<svg xmlns="http://www.w3.org/2000/svg" width="800" height="600" viewBox="0 0 800 600">
<rect x="10" y="10" width="780" height="580" fill="#ffffff" stroke="#000000" stroke-width="2"/>
<text x="400" y="290" font-size="24" text-anchor="middle">CAD stand-in: $esc</text>
<text x="400" y="330" font-size="16" text-anchor="middle">$size bytes</text>
</svg>
SVG
elif [ "$fmt" = "pdf" ]; then
  txt=$(printf '%s' "CAD stand-in: $name ($size bytes)" | LC_ALL=C tr -c ' -~' '?' | sed -e 's/[\\()]/\\&/g')
  stream="BT /F1 18 Tf 50 420 Td ($txt) Tj ET"
  o1='1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj'
  o2='2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj'
  o3='3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >> endobj'
  o4='4 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj'
  o5="5 0 obj << /Length ${#stream} >> stream
$stream
endstream endobj"
  {
    printf '%%PDF-1.4\n'
    off=9; xref=""
    for o in "$o1" "$o2" "$o3" "$o4" "$o5"; do
      xref="$xref$(printf '%010d 00000 n ' "$off")
"
      printf '%s\n' "$o"
      off=$((off + $(printf '%s\n' "$o" | wc -c)))
    done
    printf 'xref\n0 6\n0000000000 65535 f \n%strailer << /Size 6 /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' "$xref" "$off"
  } > "$out"
else
  echo "unknown format: $fmt" >&2; exit 2
fi
