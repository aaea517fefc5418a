if (/orders/order[xs:decimal(total) lt 50])
then error(xs:QName("SMALL"), "order under 50")
else <big/>
