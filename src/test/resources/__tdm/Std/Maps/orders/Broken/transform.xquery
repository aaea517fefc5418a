<big>{
  for $o in /orders/order
  return <order ref="{$o/id}">{ $o/total + }</order>
}</big>
