<big>{ for $o in /orders/order[xs:int(qty) gt 10] return <ref>{string($o/id)}</ref> }</big>
