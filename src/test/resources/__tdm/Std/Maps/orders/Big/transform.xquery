(: The input document is the context item: /orders is its root element. :)
<big>{
  for $o in /orders/order[xs:decimal(total) ge 100]
  return <order ref="{$o/id}"><who>{upper-case($o/customer)}</who></order>
}</big>
