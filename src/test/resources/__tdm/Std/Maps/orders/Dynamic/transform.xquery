(: The output goes to the file named by the execution property "out". :)
<big __osdt__mapelem_expr_url="${{out}}">{
  for $o in /orders/order[xs:decimal(total) ge 100]
  return <order ref="{$o/id}"><who>{upper-case($o/customer)}</who></order>
}</big>
